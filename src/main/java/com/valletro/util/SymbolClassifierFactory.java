package com.valletro.util;

import com.valletro.struc.Market;

/**
 * The symbol classifier the data classes share. It reads codes as "CODE.MK" (00005.HK,
 * 600000.SH): an HK code made of letters, 000xxx.SH and 399xxx.SZ are indexes; HK 2800-2849 and
 * 3000-3199 are funds (ETFs), HK 10000-29999 are warrants.
 */
public final class SymbolClassifierFactory {

    private static final SymbolClassifier INSTANCE = new MarketCodeResolver() {

        @Override
        public boolean isIndexCode(CharSequence code) {
            String number = numberOf(code);
            if (number == null) {
                return false;
            }
            switch (resolveMarket(code, Market.UNDEFINED)) {
                case SH:
                    return number.startsWith("000");
                case SZ:
                    return number.startsWith("399");
                case HK:
                    return !number.isEmpty() && !Character.isDigit(number.charAt(0));
                default:
                    return false;
            }
        }

        @Override
        public boolean isFundCode(CharSequence code) {
            int n = hkNumber(code);
            return (n >= 2800 && n <= 2849) || (n >= 3000 && n <= 3199);
        }

        @Override
        public boolean isWarrantCode(CharSequence code) {
            int n = hkNumber(code);
            return n >= 10000 && n <= 29999;
        }

        /**
         * Pads a bare code for its market: 0 HK (5 digits), 1 SH and 2 SZ (6 digits). A code that
         * has a market suffix is returned as it is.
         */
        @Override
        public CharSequence normalizeCode(CharSequence code, byte market) {
            if (code == null || code.toString().indexOf('.') >= 0) {
                return code;
            }
            int width = market == 0 ? 5 : 6;
            StringBuilder sb = new StringBuilder();
            for (int i = code.length(); i < width; i++) {
                sb.append('0');
            }
            sb.append(code).append(market == 0 ? ".HK" : market == 1 ? ".SH" : ".SZ");
            return sb.toString();
        }

        private String numberOf(CharSequence code) {
            if (ParseUtils.isEmpty(code)) {
                return null;
            }
            String s = code.toString();
            int dot = s.lastIndexOf('.');
            return dot < 0 ? s : s.substring(0, dot);
        }

        private int hkNumber(CharSequence code) {
            if (resolveMarket(code, Market.UNDEFINED) != Market.HK) {
                return -1;
            }
            return ParseUtils.parseIntOrDefault(numberOf(code), -1);
        }
    };

    private SymbolClassifierFactory() {
    }

    public static SymbolClassifier getInstance() {
        return INSTANCE;
    }
}
