/*
 * A client's name, phone and counterparty; the phone serves as the id.
 */
package entities;

import data.ExtraBase;

public class ClientData extends ExtraBase {
    public String name;
    public String phone;
    public String counterparty;

    @Override
    public Object getId() {
        return phone;
    }
}
