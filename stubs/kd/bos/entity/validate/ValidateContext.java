// Stand-in for the host platform: what a validator knows about the running operation. Written from this project's calls.
package kd.bos.entity.validate;

import kd.bos.entity.MainEntityType;

public class ValidateContext {
    private final MainEntityType billEntityType;

    public ValidateContext(MainEntityType billEntityType) { this.billEntityType = billEntityType; }

    public MainEntityType getBillEntityType() { return billEntityType; }
}
