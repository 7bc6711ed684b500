package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

/** Stand-in for the Cosmic platform's operation run from a form or list. */
public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
