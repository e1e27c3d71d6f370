/*
 * A profile's id and name, with optional coordinates and distance.
 */
package entity;

public class ProfileData {
    public Integer id;
    public String name;
    public Double latitude;
    public Double longitude;
    public Double distance;
}
