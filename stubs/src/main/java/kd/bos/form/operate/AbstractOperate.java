package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

/** Stand-in for the Cosmic platform's form operation: its key and options. */
public abstract class AbstractOperate {
    private final String operateKey;
    private final OperateOption option;

    protected AbstractOperate(String operateKey, OperateOption option) {
        this.operateKey = operateKey;
        this.option = option == null ? OperateOption.create() : option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    /** The operation's parameters: the option's variables by name. */
    public java.util.Map<String, String> getParameter() {
        return option.getVariables();
    }
}
