package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Stand-in for the Cosmic platform's bill show parameter: opens a record by its pk. */
public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
        if (pkId != null && getStatus() == OperationStatus.ADDNEW) {
            setStatus(OperationStatus.EDIT);
        }
    }
}
