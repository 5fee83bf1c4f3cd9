/*
 * Defines a sine curve from the two anchor points held in the context's domain and value data at
 * index 2, with no source sets. revalidateData derives wavelength, amplitude, frequency, centre
 * and phase from those anchors. It runs in calculate and in done so that solveValue and
 * getIntersectingState work on the current anchors.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;

@FunctionDefinition(
        symbol = "SINE",
        argumentType={Number.class, Number.class, Number.class, Number.class},
        syncData = false,
        numberOfParameters = 4,
        numberOfSources = 0
)
class SINE extends EntityGeometryFunction<SINE.Context> {

    static SINE g_uniqueInstance = new SINE();

    @Override
    public EntityGeometryFunction<Context> getUniqueInstance() {
        return g_uniqueInstance;
    }

    @Override
    public DataSet<?> calculate(Context context) {
        context.revalidateData();
        return super.calculate(context);
    }

    @Override
    public Context createContext() {
        // The number of memory values comes from the function definition.
        return new Context(getUniqueInstance(), super.getDefinition().numberOfMemoryValue());
    }

    public static class Context extends GeometryFunction.GeometryContext {

        private double  m_dWL = 0, m_dA = 0, m_df = 0, m_dDC = 0, m_dTheta = 0;


        public Context(GeometryFunction f, int iCountValue) {
            super(f, iCountValue);
        }

        private void revalidateData(){

            final double dX00 = super.getDomainData((byte)2, 0), dX01 = super.getDomainData((byte)2, 1), dY00 = super.getValueData((byte)2, 0), dY01 = super.getValueData((byte)2, 1);
            // the two anchor points span a quarter of the wave
            m_dWL = Math.abs(dX01-dX00) * 2 * 2;
            // With the centre at the first anchor's y, the curve passes through the first anchor.
            // When the second anchor lies to the right, it reaches the second anchor's y a quarter
            // wave later, where the sine is 1.
            m_dA = dY01 - dY00;
            m_df = Math.PI*2./m_dWL;

            m_dDC = dY00;
            // Math.asin(0) is 0, so the phase is -f * x00, which puts the zero crossing at the
            // first anchor.
            m_dTheta = Math.asin(0.) - m_df * dX00;

        }

        @Override
        void done(){
            // The base class runs first, then the wave parameters are rebuilt from the current
            // anchors.
            super.done();
            revalidateData();
        }


        public double getAmplitude(){ return m_dA; }

        public double getCenterAmplitude(){ return m_dDC; };


        public double getFrequency(){ return m_df; }


        @Override
        public byte getIntersectingState(double dX0, double dY0, double dX1, double dY1, double dWX, double dWY, double dError){

            final double dX00 = super.getDomainData((byte)2, 0), dX01 = super.getDomainData((byte)2, 1), dY00 = super.getValueData((byte)2, 0), dY01 = super.getValueData((byte)2, 1);

            // The result is 1 near the first anchor, 2 near the second, 0 near the curve at dX0,
            // and -1 otherwise.
            int rtnCode = -1;

            if(Functions.PTSIMILAR(dX0, dY0, dX00, dY00, dX1, dY1)) rtnCode = 1;
            else if(Functions.PTSIMILAR(dX0, dY0, dX01, dY01, dX1, dY1)) rtnCode = 2;
            else if(Functions.PTSIMILAR(dX0, dY0, dX0, solveValue(dX0, dX1), dX1, dY1)) rtnCode = 0;

            return (byte)rtnCode;
        }

        public double getTheta(){ return m_dTheta; }

        public double getWaveLength() { return m_dWL; }


        @Override
        public double solveValue(double dX, double dError){

            // dError plays no part in the result.
            return m_dA * Math.sin(m_df*dX+m_dTheta) + m_dDC;
        }
    }



};
