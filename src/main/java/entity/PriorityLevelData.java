/*
 * A priority level's code, name, numeric value and its two display colours.
 */
package entity;

public class PriorityLevelData {
    public String code;
    public String name;
    public double value;
    public String bgColor;
    public String fgColor;
}
