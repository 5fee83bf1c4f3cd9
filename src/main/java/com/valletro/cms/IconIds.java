/*
 * Holds static tables of Android resource ids, each with four slots, one per theme as the comment
 * below states. The lettered sets are literal id values; many repeat one id in every slot, so what
 * they return does not depend on the theme. The named sets either alias a lettered set or are
 * built by all(), which puts one R.drawable id in all four slots.
 */
package com.valletro.cms;

// Resource id tables with four variants each
public class IconIds {

    /**
     * Valid indexes are 0 to 3; any other index throws ArrayIndexOutOfBoundsException. iconSetA to
     * iconSetF each hold four consecutive ids, so every theme gets its own resource.
     */
    public static final int iconSetA[] = new int[]{
            2131231802, 2131231803, 2131231804, 2131231805
    };

    public static final int iconSetB[] = new int[]{
            2131231790, 2131231791, 2131231792, 2131231793
    };

    public static final int iconSetC[] = new int[]{
            2131231778, 2131231779, 2131231780, 2131231781
    };

    public static final int iconSetD[] = new int[]{
            2131231766, 2131231767, 2131231768, 2131231769
    };

    public static final int iconSetE[] = new int[]{
            2131231754, 2131231755, 2131231756, 2131231757
    };

    public static final int iconSetF[] = new int[]{
            2131231493, 2131231494, 2131231495, 2131231496
    };

    /**
     * iconSetG, iconSetH and iconSetI repeat one id in every slot, so the theme index makes no
     * difference; all three are also reached by name below.
     */
    public static final int iconSetG[] = new int[]{
            2131231693, 2131231693, 2131231693, 2131231693,
    };

    public static final int iconSetH[] = new int[]{
            2131231729, 2131231729, 2131231729, 2131231729,
    };

    public static final int iconSetI[] = new int[]{
            2131231694, 2131231694, 2131231694, 2131231694,
    };

    /**
     * colorSetJ, colorSetK and colorSetM give each slot its own id, while colorSetL repeats one
     * id.
     */
    public static final int colorSetJ[] = new int[]{
            2131099768, 2131099769, 2131099770, 2131099771
    };

    public static final int colorSetK[] = new int[]{
            2131099772, 2131099773, 2131099774, 2131099775
    };

    public static final int colorSetL[] = new int[]{
            2131100406, 2131100406, 2131100406, 2131100406
    };

    public static final int colorSetM[] = new int[]{
            2131099776, 2131099777, 2131099778, 2131099779
    };

    /**
     * colorSetN and colorSetO share the id in slots 0, 1 and 3 and differ only in slot 2, so only
     * that theme sees a different colour between them.
     */
    public static final int colorSetN[] = new int[]{
            2131099696, 2131099696, 2131099785, 2131099696
    };

    public static final int colorSetO[] = new int[]{
            2131099696, 2131099696, 2131099784, 2131099696
    };

    /**
     * From drawableSetP to drawableSetAk, and for drawableSetAm and drawableSetAn, the same id
     * fills all four slots.
     */
    public static final int drawableSetP[] = new int[]{
            2131231458, 2131231458, 2131231458, 2131231458
    };

    public static final int drawableSetQ[] = new int[]{
            2131231446, 2131231446, 2131231446, 2131231446
    };

    public static final int drawableSetR[] = new int[]{
            2131231453, 2131231453, 2131231453, 2131231453
    };

    public static final int drawableSetS[] = new int[]{
            2131231443, 2131231443, 2131231443, 2131231443
    };

    public static final int drawableSetT[] = new int[]{
            2131231450, 2131231450, 2131231450, 2131231450
    };

    public static final int drawableSetU[] = new int[]{
            2131231440, 2131231440, 2131231440, 2131231440
    };

    public static final int drawableSetV[] = new int[]{
            2131231437, 2131231437, 2131231437, 2131231437
    };

    public static final int drawableSetW[] = new int[]{
            2131231448, 2131231448, 2131231448, 2131231448
    };

    public static final int drawableSetX[] = new int[]{
            2131231429, 2131231429, 2131231429, 2131231429
    };

    public static final int drawableSetY[] = new int[]{
            2131231433, 2131231433, 2131231433, 2131231433
    };

    public static final int drawableSetZ[] = new int[]{
            2131231438, 2131231438, 2131231438, 2131231438
    };

    public static final int drawableSetAa[] = new int[]{
            2131231435, 2131231435, 2131231435, 2131231435
    };

    public static final int drawableSetAb[] = new int[]{
            2131231441, 2131231441, 2131231441, 2131231441
    };

    public static final int drawableSetAc[] = new int[]{
            2131231462, 2131231462, 2131231462, 2131231462
    };

    public static final int drawableSetAd[] = new int[]{
            2131231431, 2131231431, 2131231431, 2131231431
    };

    public static final int drawableSetAe[] = new int[]{
            2131231452, 2131231452, 2131231452, 2131231452
    };

    public static final int drawableSetAf[] = new int[]{
            2131231460, 2131231460, 2131231460, 2131231460
    };

    public static final int drawableSetAg[] = new int[]{
            2131231456, 2131231456, 2131231456, 2131231456
    };

    public static final int drawableSetAh[] = new int[]{
            2131231820, 2131231820, 2131231820, 2131231820
    };

    public static final int drawableSetAi[] = new int[]{
            2131231821, 2131231821, 2131231821, 2131231821
    };

    public static final int drawableSetAj[] = new int[]{
            2131231823, 2131231823, 2131231823, 2131231823
    };

    public static final int drawableSetAk[] = new int[]{
            2131231822, 2131231822, 2131231822, 2131231822
    };

    /**
     * drawableSetAl is the only drawable set that varies by theme: slots 0 and 1 share an id, and
     * slots 2 and 3 each have their own.
     */
    public static final int drawableSetAl[] = new int[]{
            2131235090, 2131235090, 2131235077, 2131235078
    };

    public static final int drawableSetAm[] = new int[]{
            2131232335, 2131232335, 2131232335, 2131232335
    };

    public static final int drawableSetAn[] = new int[]{
            2131232013, 2131232013, 2131232013, 2131232013
    };

    /*
     * The sets below are the ones the screens read by name. Where a screen and its clone read the
     * same set, one by name and one by letter, the name stands for that set; the others hold one
     * resource (widgets_theme_named.xml) for all four themes.
     */
    public static final int[] accountInfoIcons = all(R.drawable.theme_account_info_icons);
    /**
     * This is the same array object as iconSetG, not a copy, so a write through either name shows
     * through the other. It has to stay below iconSetG's declaration: a static initializer cannot
     * refer by simple name to a field declared further down. The same holds for the other two
     * aliases.
     */
    public static final int[] buyButtonBackgrounds = iconSetG;
    /**
     * Each all() call returns a new array, so named sets built by all() never share storage with
     * each other or with a lettered set.
     */
    public static final int[] buySellIcons = all(R.drawable.theme_buy_sell_icons);
    public static final int[] cashInOutIcons = all(R.drawable.theme_cash_in_out_icons);
    public static final int[] defaultButtonBackgrounds = iconSetI;
    public static final int[] drawableSetMy = all(R.drawable.theme_drawable_set_my);
    public static final int[] eStatementIcons = all(R.drawable.theme_e_statement_icons);
    public static final int[] eddaIcons = all(R.drawable.theme_edda_icons);
    public static final int[] eipoIcons = all(R.drawable.theme_eipo_icons);
    public static final int[] fundInOutIcons = all(R.drawable.theme_fund_in_out_icons);
    public static final int[] greyMarketIcons = all(R.drawable.theme_grey_market_icons);
    public static final int[] ipoHistoryIcons = all(R.drawable.theme_ipo_history_icons);
    public static final int[] myPortfolioIcons = all(R.drawable.theme_my_portfolio_icons);
    public static final int[] orderHistoryIcons = all(R.drawable.theme_order_history_icons);
    public static final int[] orderStatusIcons = all(R.drawable.theme_order_status_icons);
    public static final int[] personalInfoIcons = all(R.drawable.theme_personal_info_icons);
    public static final int[] researchIcons = all(R.drawable.theme_research_icons);
    public static final int[] sellButtonBackgrounds = iconSetH;
    public static final int[] settingIcons = all(R.drawable.theme_setting_icons);
    public static final int[] stockInOutIcons = all(R.drawable.theme_stock_in_out_icons);

    /**
     * Repeats the given id in all four slots, so every theme index from 0 to 3 gets the same
     * drawable. It reads no static state, so calling it while the fields above are still being set
     * up is fine.
     */
    private static int[] all(int id) {
        return new int[]{id, id, id, id};
    }
}
