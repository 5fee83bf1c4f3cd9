/*
 * Builds a result by evaluating an expression tree at each index the context yields, with
 * subclasses supplying the tree through configureExprTree. configure runs the base setup first and
 * then the subclass hook. calculateDefault later reads whatever tree the hook left in the context.
 * The nested context also serves as the expression Workspace and passes variable calls to its own
 * DefaultWorkspace.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;

import expr.DefaultWorkspace;
import expr.ExprTree;
import expr.Workspace;

public abstract class AbstractExprSetFunction extends AritySetFunction2<AbstractExprSetFunction.Context> {

    @Override
    protected final DataSet<?> calculateDefault(AbstractExprSetFunction.Context context, FormulaCalculator calculator, int iCap, byte dType, int iStart, int iEnd) {
        int iOutIdx = 0;
        int iIndex;
        context.getSource(0);
        final DataSet<?> oRes = super.createResultSet(context);
        final ExprTree oExpr = context.getExprTree();

        // Undefined values are skipped without advancing iOutIdx, so defined results are packed
        // from index 0. An output index can therefore be smaller than the input index it came
        // from. context.end() closes the begin/next pass, and next() returning -1 ends it.
        for (context.begin(iStart, iEnd); (iIndex = context.next()) != -1;) {
            final double d = oExpr.getDatum2D(iIndex);
            if (isUndefined(d)) {
                continue;
            }
            calculator.SET(oRes, iOutIdx, d);

            iOutIdx++;
        }
        context.end();
        return oRes;
    }

    protected abstract void configureExprTree(AbstractExprSetFunction.Context context);

    @Override
    public final void configure(AbstractExprSetFunction.Context context, Object oParam, DataSet<?>... oSrcs) {
        // Base configuration runs before the subclass hook, so the hook works on an already
        // configured context.
        super.configure(context, oParam, oSrcs);

        this.configureExprTree(context);
    }

    @Override
    public final AbstractExprSetFunction.Context createContext() {
        // The new context is bound to whatever getUniqueInstance returns, which need not be this
        // instance.
        return new AbstractExprSetFunction.Context((AbstractSetFunction<?>) getUniqueInstance());
    }

    static class Context extends AritySetFunction2.Context implements Workspace {

        /**
         * Each context owns one workspace, and every variable call on the context goes to it.
         */
        private Workspace m_oDefWkSpace;
        private ExprTree m_vtOpTree;

        protected Context(AbstractSetFunction<?> oCaller) {
            super(oCaller);
            this.m_oDefWkSpace = new DefaultWorkspace();
        }

        protected Context(AbstractSetFunction<?> oCaller, int iMemSize) {
            super(oCaller, iMemSize);
            this.m_oDefWkSpace = new DefaultWorkspace();
        }

        @Override
        public String[] getAllVariables() {
            return m_oDefWkSpace.getAllVariables();
        }

        protected ExprTree getExprTree() {
            return this.m_vtOpTree;
        }

        @Override
        public ExprTree getVariable(String strName) {
            return m_oDefWkSpace.getVariable(strName);
        }

        public void removeAll() {
        }

        @Override
        public void removeVariable(String strName) {
            m_oDefWkSpace.removeVariable(strName);
        }

        @Override
        protected void reset() {
            // Only the base state is reset; the expression tree and workspace variables stay in
            // place.
            super.reset();
        }

        protected void setExprTree(ExprTree vtOpTree) {
            this.m_vtOpTree = vtOpTree;
        }

        @Override
        public void setVariable(String strName, ExprTree vtExpr) {
            m_oDefWkSpace.setVariable(strName, vtExpr);
        }
    }
}
