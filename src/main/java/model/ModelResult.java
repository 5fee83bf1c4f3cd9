package model;

import app.model3.AbstractModel;

/**
 * The result model a request gets back for one symbol: the symbol and the parameter it was asked
 * with. M is the type of model the result stands for.
 */
public class ModelResult<M extends AbstractModel> extends AbstractModel {

    private CharSequence symbol;
    private Object parameter;

    public void setSymbol(CharSequence symbol) {
        this.symbol = symbol;
    }

    public void setParameter(Object parameter) {
        this.parameter = parameter;
    }
}
