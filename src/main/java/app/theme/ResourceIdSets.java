/*
 * Holds fixed lookup tables of four int resource ids each, exposed as public static arrays for
 * other code to read. The numbered sets are built from int literals. The named sets below them
 * either point at one of the numbered arrays or come from the private helper all, which repeats a
 * single R constant in every slot. Every array is allocated once, in declaration order, when the
 * class is first initialized. The helper is the only method here, so choosing a slot is left
 * entirely to callers, and named aliases read numbered fields by simple name, so those fields must
 * stay declared above them.
 */
package app.theme;

import com.valletro.cms.R;

/**
 * Fixed groups of four resource ids (colors and drawables).
 */
public class ResourceIdSets
{
    /**
     * Slots 0 and 2 hold one literal and slots 1 and 3 another, so the set has only two distinct
     * values. webViewBackground is assigned this same array object, not a copy. Because final
     * fixes only the field reference, an element write such as idSet1[0] = x is then also read
     * through webViewBackground[0], so these arrays have to be treated as read-only.
     */
    public static final int[] idSet1 = new int[]{
        2131100406,
        2131099696,
        2131100406,
        2131099696
    };

    /**
     * Slots 0 and 1 carry the two values of idSet1 in swapped order. Literals are repeated by
     * value across sets rather than shared, so editing a number here leaves idSet1 and every other
     * set holding that number unchanged. A change meant for all of them has to be made in each
     * place.
     */
    public static final int[] idSet2 = new int[]{
        2131099696,
        2131100406,
        2131099816,
        2131100008
    };

    /**
     * Four rising values that are not consecutive. idSet4 keeps slots 0 and 2 of this set and
     * differs in slots 1 and 3, idSet297 differs from it only in slot 2, and idSet323 repeats its
     * slots 1 and 3. Such near-copies are separate arrays and do not follow edits made here.
     */
    public static final int[] idSet3 = new int[]{
        2131099997,
        2131099999,
        2131100001,
        2131100004
    };

    /**
     * app_color_grey_white is bound to this array, so it sees any change to its elements. idSet300
     * repeats this set's slots 0 and 1, and idSet27 shares only slot 0 with it.
     */
    public static final int[] idSet4 = new int[]{
        2131099997,
        2131100000,
        2131100001,
        2131100002
    };

    /**
     * Slots 0, 1 and 3 climb close together while slot 2 sits apart from them. idSet25 keeps slots
     * 0 and 3 and changes the middle two, and idSet331 reuses slot 2. idSet6 below follows the
     * same layout with its own values, matched in the same way by idSet26 and idSet332.
     */
    public static final int[] idSet5 = new int[]{
        2131100009,
        2131100010,
        2131099794,
        2131100012
    };

    public static final int[] idSet6 = new int[]{
        2131100239,
        2131100240,
        2131099793,
        2131100242
    };

    /**
     * Alternates like idSet1: slots 0 and 2 are equal, and slots 1 and 3 are equal. idSet8 below
     * reuses slot 0.
     */
    public static final int[] idSet7 = new int[]{
        2131099697,
        2131099699,
        2131099697,
        2131099699
    };

    /**
     * Slots 2 and 3 are the same pair as slots 2 and 3 of idSet2, so the two sets differ only in
     * their first half.
     */
    public static final int[] idSet8 = new int[]{
        2131099697,
        2131100022,
        2131099816,
        2131100008
    };

    /**
     * Slots 0 and 2 hold the same value; slot 1 reappears as slot 1 of idSet22 and of idSet30.
     */
    public static final int[] idSet9 = new int[]{
        2131099696,
        2131100168,
        2131099696,
        2131100008
    };

    /**
     * idSet10 through idSet13 all share slot 2. Measured against idSet12, idSet10 differs only in
     * slot 1, idSet11 only in slot 3 and idSet13 only in slot 0. idSet298 is idSet10 with a
     * different slot 2.
     */
    public static final int[] idSet10 = new int[]{
        2131099696,
        2131099999,
        2131099872,
        2131100008
    };

    public static final int[] idSet11 = new int[]{
        2131099696,
        2131100022,
        2131099872,
        2131100004
    };

    /**
     * idSet296 holds exactly these four values in the same order, but as a separate array. idSet12
     * == idSet296 is false while java.util.Arrays.equals on the two returns true, so code that
     * compares sets by reference treats them as different. idSet295 and idSet319 each differ from
     * this set only in slot 1.
     */
    public static final int[] idSet12 = new int[]{
        2131099696,
        2131100022,
        2131099872,
        2131100008
    };

    public static final int[] idSet13 = new int[]{
        2131099870,
        2131100022,
        2131099872,
        2131100008
    };

    /**
     * Slots 0 and 3 match idSet15, and this set's slot 1 is idSet15's slot 2. idSet320 differs
     * from this set only in slot 2.
     */
    public static final int[] idSet14 = new int[]{
        2131099698,
        2131100022,
        2131099816,
        2131100169
    };

    public static final int[] idSet15 = new int[]{
        2131099698,
        2131099699,
        2131100022,
        2131100169
    };

    /**
     * idSet16 through idSet19 each hold four consecutive integers. Together they fill one unbroken
     * run of sixteen values, declared out of numeric order: idSet18 holds the lowest four, then
     * idSet17, idSet16 and idSet19. For example, idSet18 ends one below where idSet17 begins.
     */
    public static final int[] idSet16 = new int[]{
        2131099852,
        2131099853,
        2131099854,
        2131099855
    };

    public static final int[] idSet17 = new int[]{
        2131099848,
        2131099849,
        2131099850,
        2131099851
    };

    public static final int[] idSet18 = new int[]{
        2131099844,
        2131099845,
        2131099846,
        2131099847
    };

    public static final int[] idSet19 = new int[]{
        2131099856,
        2131099857,
        2131099858,
        2131099859
    };

    /**
     * idSet20 through idSet24 cover one unbroken run of eighteen consecutive values. idSet21 holds
     * the lowest four, then come idSet23, three values of idSet22, three of idSet24, and idSet20
     * with the highest four. idSet22 slot 1 and idSet24 slot 0 hold values from outside the run,
     * the same ones found in idSet9 slot 1 and idSet6 slot 0.
     */
    public static final int[] idSet20 = new int[]{
        2131099731,
        2131099732,
        2131099733,
        2131099734
    };

    public static final int[] idSet21 = new int[]{
        2131099717,
        2131099718,
        2131099719,
        2131099720
    };

    public static final int[] idSet22 = new int[]{
        2131099725,
        2131100168,
        2131099726,
        2131099727
    };

    public static final int[] idSet23 = new int[]{
        2131099721,
        2131099722,
        2131099723,
        2131099724
    };

    public static final int[] idSet24 = new int[]{
        2131100239,
        2131099728,
        2131099729,
        2131099730
    };

    public static final int[] idSet25 = new int[]{
        2131100009,
        2131100026,
        2131100011,
        2131100012
    };

    public static final int[] idSet26 = new int[]{
        2131100239,
        2131100027,
        2131100241,
        2131100242
    };

    public static final int[] idSet27 = new int[]{
        2131099997,
        2131099696,
        2131100003,
        2131100004
    };

    /**
     * Slots 0 and 1 repeat one value, and slots 2 and 3 are the same pair that ends idSet25.
     * idSet29 pairs with idSet26 in the same way.
     */
    public static final int[] idSet28 = new int[]{
        2131100018,
        2131100018,
        2131100011,
        2131100012
    };

    public static final int[] idSet29 = new int[]{
        2131100019,
        2131100019,
        2131100241,
        2131100242
    };

    public static final int[] idSet30 = new int[]{
        2131100167,
        2131100168,
        2131099819,
        2131100169
    };

    /**
     * idSet31 through idSet36 are quartets of consecutive integers that together cover twenty-four
     * values with no gaps. In rising order they are idSet33, idSet36, idSet31, idSet34, idSet32
     * and idSet35. Each set holds its own literals, so adding or reordering one does not shift any
     * other.
     */
    public static final int[] idSet31 = new int[]{
        2131100344,
        2131100345,
        2131100346,
        2131100347
    };

    public static final int[] idSet32 = new int[]{
        2131100352,
        2131100353,
        2131100354,
        2131100355
    };

    public static final int[] idSet33 = new int[]{
        2131100336,
        2131100337,
        2131100338,
        2131100339
    };

    public static final int[] idSet34 = new int[]{
        2131100348,
        2131100349,
        2131100350,
        2131100351
    };

    public static final int[] idSet35 = new int[]{
        2131100356,
        2131100357,
        2131100358,
        2131100359
    };

    public static final int[] idSet36 = new int[]{
        2131100340,
        2131100341,
        2131100342,
        2131100343
    };

    /**
     * Four consecutive values; idSet46 reuses slots 0 and 1 of this set.
     */
    public static final int[] idSet37 = new int[]{
        2131230964,
        2131230965,
        2131230966,
        2131230967
    };

    /**
     * Most of idSet38 through idSet50 end with one shared pair in slots 2 and 3 (idSet38, 39, 42
     * and 44). Several sets pair up and differ only in slot 3: idSet45 with idSet39, idSet48 with
     * idSet40, idSet49 with idSet41 and idSet50 with idSet44. idSet42 combines slot 0 of idSet40
     * with slot 1 of idSet41. idSet46 and idSet47 share their second pair and take their first
     * pair from idSet37 and idSet41.
     */
    public static final int[] idSet38 = new int[]{
        2131232255,
        2131232256,
        2131232149,
        2131232150
    };

    public static final int[] idSet39 = new int[]{
        2131232151,
        2131232152,
        2131232149,
        2131232150
    };

    public static final int[] idSet40 = new int[]{
        2131232143,
        2131232144,
        2131232145,
        2131232146
    };

    public static final int[] idSet41 = new int[]{
        2131232139,
        2131232140,
        2131232141,
        2131232142
    };

    public static final int[] idSet42 = new int[]{
        2131232143,
        2131232140,
        2131232149,
        2131232150
    };

    /**
     * Within idSet38 to idSet50, this is the only set whose slots 2 and 3 hold this pair; its
     * other slots are also consecutive.
     */
    public static final int[] idSet43 = new int[]{
        2131232147,
        2131232148,
        2131232137,
        2131232138
    };

    public static final int[] idSet44 = new int[]{
        2131232259,
        2131232260,
        2131232149,
        2131232150
    };

    public static final int[] idSet45 = new int[]{
        2131232151,
        2131232152,
        2131232149,
        2131232252
    };

    public static final int[] idSet46 = new int[]{
        2131230964,
        2131230965,
        2131232257,
        2131232258
    };

    public static final int[] idSet47 = new int[]{
        2131232139,
        2131232140,
        2131232257,
        2131232258
    };

    public static final int[] idSet48 = new int[]{
        2131232143,
        2131232144,
        2131232145,
        2131232251
    };

    public static final int[] idSet49 = new int[]{
        2131232139,
        2131232140,
        2131232141,
        2131232250
    };

    public static final int[] idSet50 = new int[]{
        2131232259,
        2131232260,
        2131232149,
        2131232252
    };

    /**
     * idSet51 through idSet55 together fill twenty consecutive values, each set a run of four. In
     * rising order they are idSet51, idSet53, idSet52, idSet55 and idSet54.
     */
    public static final int[] idSet51 = new int[]{
        2131235208,
        2131235209,
        2131235210,
        2131235211
    };

    public static final int[] idSet52 = new int[]{
        2131235216,
        2131235217,
        2131235218,
        2131235219
    };

    public static final int[] idSet53 = new int[]{
        2131235212,
        2131235213,
        2131235214,
        2131235215
    };

    public static final int[] idSet54 = new int[]{
        2131235224,
        2131235225,
        2131235226,
        2131235227
    };

    public static final int[] idSet55 = new int[]{
        2131235220,
        2131235221,
        2131235222,
        2131235223
    };

    /**
     * idSet56 and idSet57 are adjacent runs of four. The named fields week52_red_tile and
     * week52_green_tile are bound to these two arrays respectively, so element writes to either
     * set show through the matching name.
     */
    public static final int[] idSet56 = new int[]{
        2131235192,
        2131235193,
        2131235194,
        2131235195
    };

    public static final int[] idSet57 = new int[]{
        2131235196,
        2131235197,
        2131235198,
        2131235199
    };

    /**
     * Four consecutive values; idSet120 holds the run of four just below it.
     */
    public static final int[] idSet58 = new int[]{
        2131233878,
        2131233879,
        2131233880,
        2131233881
    };

    /**
     * idSet59 and idSet60 form one run of eight consecutive values, split four and four.
     */
    public static final int[] idSet59 = new int[]{
        2131235257,
        2131235258,
        2131235259,
        2131235260
    };

    public static final int[] idSet60 = new int[]{
        2131235261,
        2131235262,
        2131235263,
        2131235264
    };

    /**
     * idSet61 and idSet62 likewise split a run of eight consecutive values.
     */
    public static final int[] idSet61 = new int[]{
        2131233691,
        2131233692,
        2131233693,
        2131233694
    };

    public static final int[] idSet62 = new int[]{
        2131233695,
        2131233696,
        2131233697,
        2131233698
    };

    /**
     * idSet63 through idSet78, together with idSet299 and idSet345 further down, are quartets of
     * consecutive integers from one narrow range. They are declared in no numeric order and have
     * gaps between some of them; for example, the values between the end of idSet64 and the start
     * of idSet63 are in none of these sets.
     */
    public static final int[] idSet63 = new int[]{
        2131232604,
        2131232605,
        2131232606,
        2131232607
    };

    public static final int[] idSet64 = new int[]{
        2131232597,
        2131232598,
        2131232599,
        2131232600
    };

    public static final int[] idSet65 = new int[]{
        2131232559,
        2131232560,
        2131232561,
        2131232562
    };

    public static final int[] idSet66 = new int[]{
        2131232608,
        2131232609,
        2131232610,
        2131232611
    };

    public static final int[] idSet67 = new int[]{
        2131232563,
        2131232564,
        2131232565,
        2131232566
    };

    public static final int[] idSet68 = new int[]{
        2131232589,
        2131232590,
        2131232591,
        2131232592
    };

    public static final int[] idSet69 = new int[]{
        2131232618,
        2131232619,
        2131232620,
        2131232621
    };

    public static final int[] idSet70 = new int[]{
        2131232613,
        2131232614,
        2131232615,
        2131232616
    };

    public static final int[] idSet71 = new int[]{
        2131232579,
        2131232580,
        2131232581,
        2131232582
    };

    public static final int[] idSet72 = new int[]{
        2131232593,
        2131232594,
        2131232595,
        2131232596
    };

    public static final int[] idSet73 = new int[]{
        2131232622,
        2131232623,
        2131232624,
        2131232625
    };

    public static final int[] idSet74 = new int[]{
        2131232585,
        2131232586,
        2131232587,
        2131232588
    };

    public static final int[] idSet75 = new int[]{
        2131232635,
        2131232636,
        2131232637,
        2131232638
    };

    public static final int[] idSet76 = new int[]{
        2131232575,
        2131232576,
        2131232577,
        2131232578
    };

    public static final int[] idSet77 = new int[]{
        2131232567,
        2131232568,
        2131232569,
        2131232570
    };

    public static final int[] idSet78 = new int[]{
        2131232627,
        2131232628,
        2131232629,
        2131232630
    };

    /**
     * idSet79 through idSet94 form the one long block declared in numeric order: each starts one
     * above where the previous ends, so the sixteen sets hold sixty-four consecutive values.
     * idSet65 begins right after idSet94 ends. idSet324, idSet326 and idSet325 cover the twelve
     * values just before idSet79 starts.
     */
    public static final int[] idSet79 = new int[]{
        2131232495,
        2131232496,
        2131232497,
        2131232498
    };

    public static final int[] idSet80 = new int[]{
        2131232499,
        2131232500,
        2131232501,
        2131232502
    };

    public static final int[] idSet81 = new int[]{
        2131232503,
        2131232504,
        2131232505,
        2131232506
    };

    public static final int[] idSet82 = new int[]{
        2131232507,
        2131232508,
        2131232509,
        2131232510
    };

    public static final int[] idSet83 = new int[]{
        2131232511,
        2131232512,
        2131232513,
        2131232514
    };

    public static final int[] idSet84 = new int[]{
        2131232515,
        2131232516,
        2131232517,
        2131232518
    };

    public static final int[] idSet85 = new int[]{
        2131232519,
        2131232520,
        2131232521,
        2131232522
    };

    public static final int[] idSet86 = new int[]{
        2131232523,
        2131232524,
        2131232525,
        2131232526
    };

    public static final int[] idSet87 = new int[]{
        2131232527,
        2131232528,
        2131232529,
        2131232530
    };

    public static final int[] idSet88 = new int[]{
        2131232531,
        2131232532,
        2131232533,
        2131232534
    };

    public static final int[] idSet89 = new int[]{
        2131232535,
        2131232536,
        2131232537,
        2131232538
    };

    public static final int[] idSet90 = new int[]{
        2131232539,
        2131232540,
        2131232541,
        2131232542
    };

    public static final int[] idSet91 = new int[]{
        2131232543,
        2131232544,
        2131232545,
        2131232546
    };

    public static final int[] idSet92 = new int[]{
        2131232547,
        2131232548,
        2131232549,
        2131232550
    };

    public static final int[] idSet93 = new int[]{
        2131232551,
        2131232552,
        2131232553,
        2131232554
    };

    public static final int[] idSet94 = new int[]{
        2131232555,
        2131232556,
        2131232557,
        2131232558
    };

    /**
     * idSet95 through idSet101 are runs of four consecutive values. Apart from idSet95 they fall
     * into two gap-free stretches, idSet99 to idSet101 and idSet96 to idSet98, each declared here
     * in rising order.
     */
    public static final int[] idSet95 = new int[]{
        2131232052,
        2131232053,
        2131232054,
        2131232055
    };

    public static final int[] idSet96 = new int[]{
        2131232074,
        2131232075,
        2131232076,
        2131232077
    };

    public static final int[] idSet97 = new int[]{
        2131232078,
        2131232079,
        2131232080,
        2131232081
    };

    public static final int[] idSet98 = new int[]{
        2131232082,
        2131232083,
        2131232084,
        2131232085
    };

    public static final int[] idSet99 = new int[]{
        2131232058,
        2131232059,
        2131232060,
        2131232061
    };

    public static final int[] idSet100 = new int[]{
        2131232062,
        2131232063,
        2131232064,
        2131232065
    };

    public static final int[] idSet101 = new int[]{
        2131232066,
        2131232067,
        2131232068,
        2131232069
    };

    /**
     * idSet102 through idSet119 hold runs of four that together cover seventy-two consecutive
     * values without a gap, though the declaration order jumps around. idSet115 holds the lowest
     * four and idSet104 the highest. idSet250 and idSet251 later use values just below this range.
     */
    public static final int[] idSet102 = new int[]{
        2131232778,
        2131232779,
        2131232780,
        2131232781
    };

    public static final int[] idSet103 = new int[]{
        2131232774,
        2131232775,
        2131232776,
        2131232777
    };

    public static final int[] idSet104 = new int[]{
        2131232818,
        2131232819,
        2131232820,
        2131232821
    };

    public static final int[] idSet105 = new int[]{
        2131232814,
        2131232815,
        2131232816,
        2131232817
    };

    public static final int[] idSet106 = new int[]{
        2131232786,
        2131232787,
        2131232788,
        2131232789
    };

    public static final int[] idSet107 = new int[]{
        2131232790,
        2131232791,
        2131232792,
        2131232793
    };

    public static final int[] idSet108 = new int[]{
        2131232782,
        2131232783,
        2131232784,
        2131232785
    };

    public static final int[] idSet109 = new int[]{
        2131232762,
        2131232763,
        2131232764,
        2131232765
    };

    public static final int[] idSet110 = new int[]{
        2131232766,
        2131232767,
        2131232768,
        2131232769
    };

    public static final int[] idSet111 = new int[]{
        2131232770,
        2131232771,
        2131232772,
        2131232773
    };

    public static final int[] idSet112 = new int[]{
        2131232794,
        2131232795,
        2131232796,
        2131232797
    };

    public static final int[] idSet113 = new int[]{
        2131232802,
        2131232803,
        2131232804,
        2131232805
    };

    public static final int[] idSet114 = new int[]{
        2131232798,
        2131232799,
        2131232800,
        2131232801
    };

    public static final int[] idSet115 = new int[]{
        2131232750,
        2131232751,
        2131232752,
        2131232753
    };

    public static final int[] idSet116 = new int[]{
        2131232758,
        2131232759,
        2131232760,
        2131232761
    };

    public static final int[] idSet117 = new int[]{
        2131232754,
        2131232755,
        2131232756,
        2131232757
    };

    public static final int[] idSet118 = new int[]{
        2131232806,
        2131232807,
        2131232808,
        2131232809
    };

    public static final int[] idSet119 = new int[]{
        2131232810,
        2131232811,
        2131232812,
        2131232813
    };

    public static final int[] idSet120 = new int[]{
        2131233874,
        2131233875,
        2131233876,
        2131233877
    };

    public static final int[] idSet121 = new int[]{
        2131233848,
        2131233849,
        2131233850,
        2131233851
    };

    /**
     * Unlike its neighbours, this set has a slot 1 that lies far from the other three values.
     * Slots 2 and 3 are consecutive, while slot 0 is not adjacent to them.
     */
    public static final int[] idSet122 = new int[]{
        2131234034,
        2131100394,
        2131234888,
        2131234889
    };

    /**
     * idSet123 through idSet134 are each four consecutive values. idSet134, idSet123 and idSet126
     * sit close together, with idSet123 and idSet126 forming one run of eight; the remaining sets
     * form a second cluster below them.
     */
    public static final int[] idSet123 = new int[]{
        2131231243,
        2131231244,
        2131231245,
        2131231246
    };

    public static final int[] idSet124 = new int[]{
        2131231107,
        2131231108,
        2131231109,
        2131231110
    };

    public static final int[] idSet125 = new int[]{
        2131231119,
        2131231120,
        2131231121,
        2131231122
    };

    public static final int[] idSet126 = new int[]{
        2131231247,
        2131231248,
        2131231249,
        2131231250
    };

    public static final int[] idSet127 = new int[]{
        2131231111,
        2131231112,
        2131231113,
        2131231114
    };

    public static final int[] idSet128 = new int[]{
        2131231147,
        2131231148,
        2131231149,
        2131231150
    };

    public static final int[] idSet129 = new int[]{
        2131231131,
        2131231132,
        2131231133,
        2131231134
    };

    public static final int[] idSet130 = new int[]{
        2131231139,
        2131231140,
        2131231141,
        2131231142
    };

    public static final int[] idSet131 = new int[]{
        2131231127,
        2131231128,
        2131231129,
        2131231130
    };

    public static final int[] idSet132 = new int[]{
        2131231135,
        2131231136,
        2131231137,
        2131231138
    };

    public static final int[] idSet133 = new int[]{
        2131231143,
        2131231144,
        2131231145,
        2131231146
    };

    public static final int[] idSet134 = new int[]{
        2131231235,
        2131231236,
        2131231237,
        2131231238
    };

    /**
     * idSet135 through idSet140 fill twenty-four consecutive values with no gap. In rising order
     * they are idSet135, idSet136, idSet140, idSet139, idSet137 and idSet138.
     */
    public static final int[] idSet135 = new int[]{
        2131234249,
        2131234250,
        2131234251,
        2131234252
    };

    public static final int[] idSet136 = new int[]{
        2131234253,
        2131234254,
        2131234255,
        2131234256
    };

    public static final int[] idSet137 = new int[]{
        2131234265,
        2131234266,
        2131234267,
        2131234268
    };

    public static final int[] idSet138 = new int[]{
        2131234269,
        2131234270,
        2131234271,
        2131234272
    };

    public static final int[] idSet139 = new int[]{
        2131234261,
        2131234262,
        2131234263,
        2131234264
    };

    public static final int[] idSet140 = new int[]{
        2131234257,
        2131234258,
        2131234259,
        2131234260
    };

    /**
     * All four slots hold the same value, the same shape that all produces for the named sets.
     */
    public static final int[] idSet141 = new int[]{
        2131231470,
        2131231470,
        2131231470,
        2131231470
    };

    /**
     * Same contents as idSet141 but a distinct array object. A reference comparison between the
     * two is false, and writing to one leaves the other unchanged.
     */
    public static final int[] idSet142 = new int[]{
        2131231470,
        2131231470,
        2131231470,
        2131231470
    };

    /**
     * idSet143 and idSet144 together form a run of eight, and idSet282 starts one above where
     * idSet144 ends.
     */
    public static final int[] idSet143 = new int[]{
        2131232895,
        2131232896,
        2131232897,
        2131232898
    };

    public static final int[] idSet144 = new int[]{
        2131232899,
        2131232900,
        2131232901,
        2131232902
    };

    /**
     * From here to idSet197, each set is four consecutive integers except idSet161 and idSet195.
     * idSet174 and idSet175 are runs too, but identical ones. Declaration order does not follow
     * the values, so a set's position in the list says nothing about its contents.
     */
    public static final int[] idSet145 = new int[]{
        2131233287,
        2131233288,
        2131233289,
        2131233290
    };

    public static final int[] idSet146 = new int[]{
        2131233570,
        2131233571,
        2131233572,
        2131233573
    };

    public static final int[] idSet147 = new int[]{
        2131233546,
        2131233547,
        2131233548,
        2131233549
    };

    public static final int[] idSet148 = new int[]{
        2131233373,
        2131233374,
        2131233375,
        2131233376
    };

    public static final int[] idSet149 = new int[]{
        2131233410,
        2131233411,
        2131233412,
        2131233413
    };

    public static final int[] idSet150 = new int[]{
        2131233434,
        2131233435,
        2131233436,
        2131233437
    };

    public static final int[] idSet151 = new int[]{
        2131233582,
        2131233583,
        2131233584,
        2131233585
    };

    public static final int[] idSet152 = new int[]{
        2131233299,
        2131233300,
        2131233301,
        2131233302
    };

    public static final int[] idSet153 = new int[]{
        2131233323,
        2131233324,
        2131233325,
        2131233326
    };

    public static final int[] idSet154 = new int[]{
        2131233460,
        2131233461,
        2131233462,
        2131233463
    };

    public static final int[] idSet155 = new int[]{
        2131233448,
        2131233449,
        2131233450,
        2131233451
    };

    public static final int[] idSet156 = new int[]{
        2131233203,
        2131233204,
        2131233205,
        2131233206
    };

    public static final int[] idSet157 = new int[]{
        2131232969,
        2131232970,
        2131232971,
        2131232972
    };

    public static final int[] idSet158 = new int[]{
        2131233068,
        2131233069,
        2131233070,
        2131233071
    };

    public static final int[] idSet159 = new int[]{
        2131233630,
        2131233631,
        2131233632,
        2131233633
    };

    public static final int[] idSet160 = new int[]{
        2131233618,
        2131233619,
        2131233620,
        2131233621
    };

    /**
     * Slots 1 to 3 are consecutive but slot 0 is not; it is one below the first value of idSet166.
     */
    public static final int[] idSet161 = new int[]{
        2131233215,
        2131233228,
        2131233229,
        2131233230
    };

    public static final int[] idSet162 = new int[]{
        2131233097,
        2131233098,
        2131233099,
        2131233100
    };

    public static final int[] idSet163 = new int[]{
        2131233558,
        2131233559,
        2131233560,
        2131233561
    };

    public static final int[] idSet164 = new int[]{
        2131233642,
        2131233643,
        2131233644,
        2131233645
    };

    public static final int[] idSet165 = new int[]{
        2131233167,
        2131233168,
        2131233169,
        2131233170
    };

    public static final int[] idSet166 = new int[]{
        2131233216,
        2131233217,
        2131233218,
        2131233219
    };

    public static final int[] idSet167 = new int[]{
        2131233239,
        2131233240,
        2131233241,
        2131233242
    };

    public static final int[] idSet168 = new int[]{
        2131233251,
        2131233252,
        2131233253,
        2131233254
    };

    public static final int[] idSet169 = new int[]{
        2131233143,
        2131233144,
        2131233145,
        2131233146
    };

    public static final int[] idSet170 = new int[]{
        2131233311,
        2131233312,
        2131233313,
        2131233314
    };

    public static final int[] idSet171 = new int[]{
        2131233422,
        2131233423,
        2131233424,
        2131233425
    };

    public static final int[] idSet172 = new int[]{
        2131233131,
        2131233132,
        2131233133,
        2131233134
    };

    public static final int[] idSet173 = new int[]{
        2131233474,
        2131233475,
        2131233476,
        2131233477
    };

    /**
     * idSet174 and idSet175 hold identical values as two separate arrays. Changing one does not
     * change the other, and a reference comparison tells them apart even though Arrays.equals
     * would not.
     */
    public static final int[] idSet174 = new int[]{
        2131233155,
        2131233156,
        2131233157,
        2131233158
    };

    public static final int[] idSet175 = new int[]{
        2131233155,
        2131233156,
        2131233157,
        2131233158
    };

    public static final int[] idSet176 = new int[]{
        2131233191,
        2131233192,
        2131233193,
        2131233194
    };

    public static final int[] idSet177 = new int[]{
        2131233085,
        2131233086,
        2131233087,
        2131233088
    };

    public static final int[] idSet178 = new int[]{
        2131233398,
        2131233399,
        2131233400,
        2131233401
    };

    public static final int[] idSet179 = new int[]{
        2131233347,
        2131233348,
        2131233349,
        2131233350
    };

    public static final int[] idSet180 = new int[]{
        2131232957,
        2131232958,
        2131232959,
        2131232960
    };

    public static final int[] idSet181 = new int[]{
        2131233335,
        2131233336,
        2131233337,
        2131233338
    };

    public static final int[] idSet182 = new int[]{
        2131233179,
        2131233180,
        2131233181,
        2131233182
    };

    public static final int[] idSet183 = new int[]{
        2131233606,
        2131233607,
        2131233608,
        2131233609
    };

    public static final int[] idSet184 = new int[]{
        2131233385,
        2131233386,
        2131233387,
        2131233388
    };

    public static final int[] idSet185 = new int[]{
        2131233359,
        2131233360,
        2131233361,
        2131233362
    };

    public static final int[] idSet186 = new int[]{
        2131233534,
        2131233535,
        2131233536,
        2131233537
    };

    public static final int[] idSet187 = new int[]{
        2131233594,
        2131233595,
        2131233596,
        2131233597
    };

    public static final int[] idSet188 = new int[]{
        2131232993,
        2131232994,
        2131232995,
        2131232996
    };

    public static final int[] idSet189 = new int[]{
        2131233017,
        2131233018,
        2131233019,
        2131233020
    };

    public static final int[] idSet190 = new int[]{
        2131233005,
        2131233006,
        2131233007,
        2131233008
    };

    public static final int[] idSet191 = new int[]{
        2131233032,
        2131233033,
        2131233034,
        2131233035
    };

    public static final int[] idSet192 = new int[]{
        2131233044,
        2131233045,
        2131233046,
        2131233047
    };

    public static final int[] idSet193 = new int[]{
        2131232981,
        2131232982,
        2131232983,
        2131232984
    };

    public static final int[] idSet194 = new int[]{
        2131233056,
        2131233057,
        2131233058,
        2131233059
    };

    /**
     * All four slots repeat one value instead of forming a run like the sets around it.
     */
    public static final int[] idSet195 = new int[]{
        2131233029,
        2131233029,
        2131233029,
        2131233029
    };

    public static final int[] idSet196 = new int[]{
        2131233263,
        2131233264,
        2131233265,
        2131233266
    };

    public static final int[] idSet197 = new int[]{
        2131233275,
        2131233276,
        2131233277,
        2131233278
    };

    /**
     * From idSet198 to idSet239 each set has the shape v, v, v + 1, v + 2: slots 0 and 1 are
     * equal, followed by the next two integers. For example, idSet198 is 2131234636 twice, then
     * 2131234637 and 2131234638. idSet218 breaks the shape. The same shape reappears in idSet259,
     * idSet260, idSet281, idSet282 and idSet285 to idSet290.
     */
    public static final int[] idSet198 = new int[]{
        2131234636,
        2131234636,
        2131234637,
        2131234638
    };

    public static final int[] idSet199 = new int[]{
        2131234811,
        2131234811,
        2131234812,
        2131234813
    };

    public static final int[] idSet200 = new int[]{
        2131234793,
        2131234793,
        2131234794,
        2131234795
    };

    public static final int[] idSet201 = new int[]{
        2131234699,
        2131234699,
        2131234700,
        2131234701
    };

    public static final int[] idSet202 = new int[]{
        2131234727,
        2131234727,
        2131234728,
        2131234729
    };

    public static final int[] idSet203 = new int[]{
        2131234748,
        2131234748,
        2131234749,
        2131234750
    };

    public static final int[] idSet204 = new int[]{
        2131234501,
        2131234501,
        2131234502,
        2131234503
    };

    public static final int[] idSet205 = new int[]{
        2131234594,
        2131234594,
        2131234595,
        2131234596
    };

    public static final int[] idSet206 = new int[]{
        2131234603,
        2131234603,
        2131234604,
        2131234605
    };

    public static final int[] idSet207 = new int[]{
        2131234820,
        2131234820,
        2131234821,
        2131234822
    };

    public static final int[] idSet208 = new int[]{
        2131234645,
        2131234645,
        2131234646,
        2131234647
    };

    public static final int[] idSet209 = new int[]{
        2131234663,
        2131234663,
        2131234664,
        2131234665
    };

    public static final int[] idSet210 = new int[]{
        2131234766,
        2131234766,
        2131234767,
        2131234768
    };

    public static final int[] idSet211 = new int[]{
        2131234757,
        2131234757,
        2131234758,
        2131234759
    };

    public static final int[] idSet212 = new int[]{
        2131234567,
        2131234567,
        2131234568,
        2131234569
    };

    public static final int[] idSet213 = new int[]{
        2131234382,
        2131234382,
        2131234383,
        2131234384
    };

    public static final int[] idSet214 = new int[]{
        2131234478,
        2131234478,
        2131234479,
        2131234480
    };

    public static final int[] idSet215 = new int[]{
        2131234856,
        2131234856,
        2131234857,
        2131234858
    };

    public static final int[] idSet216 = new int[]{
        2131234847,
        2131234847,
        2131234848,
        2131234849
    };

    public static final int[] idSet217 = new int[]{
        2131234865,
        2131234865,
        2131234866,
        2131234867
    };

    /**
     * The one set in this stretch with four distinct consecutive values rather than a repeated
     * first value.
     */
    public static final int[] idSet218 = new int[]{
        2131234539,
        2131234540,
        2131234541,
        2131234542
    };

    public static final int[] idSet219 = new int[]{
        2131234585,
        2131234585,
        2131234586,
        2131234587
    };

    public static final int[] idSet220 = new int[]{
        2131234577,
        2131234577,
        2131234578,
        2131234579
    };

    public static final int[] idSet221 = new int[]{
        2131234513,
        2131234513,
        2131234514,
        2131234515
    };

    public static final int[] idSet222 = new int[]{
        2131234654,
        2131234654,
        2131234655,
        2131234656
    };

    public static final int[] idSet223 = new int[]{
        2131234738,
        2131234738,
        2131234739,
        2131234740
    };

    public static final int[] idSet224 = new int[]{
        2131234510,
        2131234510,
        2131234511,
        2131234512
    };

    public static final int[] idSet225 = new int[]{
        2131234775,
        2131234775,
        2131234776,
        2131234777
    };

    /**
     * idSet226 and idSet227 are identical in content but separate arrays, in the same way as
     * idSet141 and idSet142.
     */
    public static final int[] idSet226 = new int[]{
        2131234528,
        2131234528,
        2131234529,
        2131234530
    };

    public static final int[] idSet227 = new int[]{
        2131234528,
        2131234528,
        2131234529,
        2131234530
    };

    public static final int[] idSet228 = new int[]{
        2131234558,
        2131234558,
        2131234559,
        2131234560
    };

    public static final int[] idSet229 = new int[]{
        2131234490,
        2131234490,
        2131234491,
        2131234492
    };

    public static final int[] idSet230 = new int[]{
        2131234717,
        2131234717,
        2131234718,
        2131234719
    };

    public static final int[] idSet231 = new int[]{
        2131234681,
        2131234681,
        2131234682,
        2131234683
    };

    public static final int[] idSet232 = new int[]{
        2131234373,
        2131234373,
        2131234374,
        2131234375
    };

    public static final int[] idSet233 = new int[]{
        2131234672,
        2131234672,
        2131234673,
        2131234674
    };

    public static final int[] idSet234 = new int[]{
        2131234549,
        2131234549,
        2131234550,
        2131234551
    };

    public static final int[] idSet235 = new int[]{
        2131234838,
        2131234838,
        2131234839,
        2131234840
    };

    public static final int[] idSet236 = new int[]{
        2131234708,
        2131234708,
        2131234709,
        2131234710
    };

    public static final int[] idSet237 = new int[]{
        2131234690,
        2131234690,
        2131234691,
        2131234692
    };

    public static final int[] idSet238 = new int[]{
        2131234784,
        2131234784,
        2131234785,
        2131234786
    };

    public static final int[] idSet239 = new int[]{
        2131234829,
        2131234829,
        2131234830,
        2131234831
    };

    /**
     * idSet240 through idSet249 return to plain runs of four consecutive values, except idSet247,
     * which repeats one value in every slot.
     */
    public static final int[] idSet240 = new int[]{
        2131234405,
        2131234406,
        2131234407,
        2131234408
    };

    public static final int[] idSet241 = new int[]{
        2131234429,
        2131234430,
        2131234431,
        2131234432
    };

    public static final int[] idSet242 = new int[]{
        2131234417,
        2131234418,
        2131234419,
        2131234420
    };

    public static final int[] idSet243 = new int[]{
        2131234444,
        2131234445,
        2131234446,
        2131234447
    };

    public static final int[] idSet244 = new int[]{
        2131234456,
        2131234457,
        2131234458,
        2131234459
    };

    public static final int[] idSet245 = new int[]{
        2131234393,
        2131234394,
        2131234395,
        2131234396
    };

    public static final int[] idSet246 = new int[]{
        2131234468,
        2131234469,
        2131234470,
        2131234471
    };

    public static final int[] idSet247 = new int[]{
        2131234435,
        2131234435,
        2131234435,
        2131234435
    };

    public static final int[] idSet248 = new int[]{
        2131234614,
        2131234615,
        2131234616,
        2131234617
    };

    public static final int[] idSet249 = new int[]{
        2131234626,
        2131234627,
        2131234628,
        2131234629
    };

    /**
     * Matches idSet309 in slots 0, 2 and 3 and differs only in slot 1, whose value sits in another
     * range. idSet251 likewise keeps slots 2 and 3 of idSet308 but takes slots 0 and 1 from that
     * other range, as the two values just below idSet250's slot 1.
     */
    public static final int[] idSet250 = new int[]{
        2131233860,
        2131232745,
        2131233862,
        2131233863
    };

    public static final int[] idSet251 = new int[]{
        2131232743,
        2131232744,
        2131233858,
        2131233859
    };

    public static final int[] idSet252 = new int[]{
        2131234102,
        2131234103,
        2131234104,
        2131234105
    };

    /**
     * Shape a, a, b, b with b = a + 1, so each value fills two neighbouring slots. idSet254
     * continues from where this set ends. idSet261 to idSet264 and idSet311 to idSet314 use the
     * same shape.
     */
    public static final int[] idSet253 = new int[]{
        2131232345,
        2131232345,
        2131232346,
        2131232346
    };

    public static final int[] idSet254 = new int[]{
        2131232347,
        2131232347,
        2131232348,
        2131232348
    };

    /**
     * idSet255 and idSet256 form one run of eight, as do idSet258 and idSet257 in that numeric
     * order.
     */
    public static final int[] idSet255 = new int[]{
        2131234209,
        2131234210,
        2131234211,
        2131234212
    };

    public static final int[] idSet256 = new int[]{
        2131234213,
        2131234214,
        2131234215,
        2131234216
    };

    public static final int[] idSet257 = new int[]{
        2131234169,
        2131234170,
        2131234171,
        2131234172
    };

    public static final int[] idSet258 = new int[]{
        2131234165,
        2131234166,
        2131234167,
        2131234168
    };

    public static final int[] idSet259 = new int[]{
        2131232660,
        2131232660,
        2131232661,
        2131232662
    };

    public static final int[] idSet260 = new int[]{
        2131232657,
        2131232657,
        2131232658,
        2131232659
    };

    /**
     * idSet261 to idSet264 split eight consecutive values two per set in the a, a, a + 1, a + 1
     * shape, running from idSet264 (lowest) up through idSet263 and idSet261 to idSet262. Four
     * named fields are bound to them: drop_arrow to idSet264, drop_arrow_stable_color to idSet261,
     * rise_arrow to idSet262 and rise_arrow_stable_color to idSet263. Renaming or moving these
     * sets below those assignments breaks them.
     */
    public static final int[] idSet261 = new int[]{
        2131234014,
        2131234014,
        2131234015,
        2131234015
    };

    public static final int[] idSet262 = new int[]{
        2131234016,
        2131234016,
        2131234017,
        2131234017
    };

    public static final int[] idSet263 = new int[]{
        2131234012,
        2131234012,
        2131234013,
        2131234013
    };

    public static final int[] idSet264 = new int[]{
        2131234010,
        2131234010,
        2131234011,
        2131234011
    };

    /**
     * idSet265 to idSet268 cover sixteen consecutive values with no gap, in the order idSet267,
     * idSet265, idSet266, idSet268.
     */
    public static final int[] idSet265 = new int[]{
        2131231701,
        2131231702,
        2131231703,
        2131231704
    };

    public static final int[] idSet266 = new int[]{
        2131231705,
        2131231706,
        2131231707,
        2131231708
    };

    public static final int[] idSet267 = new int[]{
        2131231697,
        2131231698,
        2131231699,
        2131231700
    };

    public static final int[] idSet268 = new int[]{
        2131231709,
        2131231710,
        2131231711,
        2131231712
    };

    /**
     * idSet269 to idSet272 each repeat one value in every slot. The four values form two adjacent
     * pairs: idSet272 sits one below idSet269, and idSet271 one below idSet270.
     */
    public static final int[] idSet269 = new int[]{
        2131231374,
        2131231374,
        2131231374,
        2131231374
    };

    public static final int[] idSet270 = new int[]{
        2131231384,
        2131231384,
        2131231384,
        2131231384
    };

    public static final int[] idSet271 = new int[]{
        2131231383,
        2131231383,
        2131231383,
        2131231383
    };

    public static final int[] idSet272 = new int[]{
        2131231373,
        2131231373,
        2131231373,
        2131231373
    };

    /**
     * idSet273 and idSet274 are runs of four with a gap of six values between them.
     */
    public static final int[] idSet273 = new int[]{
        2131235118,
        2131235119,
        2131235120,
        2131235121
    };

    public static final int[] idSet274 = new int[]{
        2131235128,
        2131235129,
        2131235130,
        2131235131
    };

    /**
     * Shape a, a, b, b as in idSet253, but b here is two above a, skipping one integer.
     */
    public static final int[] idSet275 = new int[]{
        2131233869,
        2131233869,
        2131233871,
        2131233871
    };

    /**
     * idSet276, idSet277 and idSet279 share the pair in slots 2 and 3 and differ only in slots 0
     * and 1. idSet277 and idSet278 share slots 0 and 1, as do idSet279 and idSet280, while
     * idSet278 and idSet280 end with their own consecutive pairs.
     */
    public static final int[] idSet276 = new int[]{
        2131235097,
        2131235097,
        2131235091,
        2131235091
    };

    public static final int[] idSet277 = new int[]{
        2131235090,
        2131235090,
        2131235091,
        2131235091
    };

    public static final int[] idSet278 = new int[]{
        2131235090,
        2131235090,
        2131235077,
        2131235078
    };

    public static final int[] idSet279 = new int[]{
        2131235096,
        2131235096,
        2131235091,
        2131235091
    };

    public static final int[] idSet280 = new int[]{
        2131235096,
        2131235096,
        2131235079,
        2131235080
    };

    public static final int[] idSet281 = new int[]{
        2131232912,
        2131232912,
        2131232913,
        2131232914
    };

    public static final int[] idSet282 = new int[]{
        2131232903,
        2131232903,
        2131232904,
        2131232905
    };

    /**
     * idSet283 and idSet284 differ only in slot 2; slot 2 here is the value in slot 0 of idSet1.
     */
    public static final int[] idSet283 = new int[]{
        2131100365,
        2131100365,
        2131100406,
        2131100169
    };

    public static final int[] idSet284 = new int[]{
        2131100365,
        2131100365,
        2131100368,
        2131100169
    };

    public static final int[] idSet285 = new int[]{
        2131234316,
        2131234316,
        2131234317,
        2131234318
    };

    public static final int[] idSet286 = new int[]{
        2131234319,
        2131234319,
        2131234320,
        2131234321
    };

    public static final int[] idSet287 = new int[]{
        2131234346,
        2131234346,
        2131234347,
        2131234348
    };

    public static final int[] idSet288 = new int[]{
        2131234349,
        2131234349,
        2131234350,
        2131234351
    };

    public static final int[] idSet289 = new int[]{
        2131234332,
        2131234332,
        2131234333,
        2131234334
    };

    public static final int[] idSet290 = new int[]{
        2131234335,
        2131234335,
        2131234336,
        2131234337
    };

    /**
     * Slots 0, 1 and 3 all hold the same value and only slot 2 differs. That slot 2 value is the
     * one shared by idSet10 to idSet13.
     */
    public static final int[] idSet291 = new int[]{
        2131099696,
        2131099696,
        2131099872,
        2131099696
    };

    /**
     * idSet292, idSet293 and idSet294 share slots 0, 1 and 3 and differ only in slot 2, which
     * matches slot 2 of idSet26, idSet25 and idSet27 in turn. app_color_reverse_red_over_green is
     * bound to idSet292 and app_color_reverse_green_over_red to idSet293, so writes to their
     * elements reach those named fields.
     */
    public static final int[] idSet292 = new int[]{
        2131100406,
        2131100406,
        2131100241,
        2131099998
    };

    public static final int[] idSet293 = new int[]{
        2131100406,
        2131100406,
        2131100011,
        2131099998
    };

    public static final int[] idSet294 = new int[]{
        2131100406,
        2131100406,
        2131100003,
        2131099998
    };

    /**
     * idSet295 to idSet298 each sit one slot away from an earlier set: idSet295 from idSet12 (slot
     * 1), idSet297 from idSet3 (slot 2) and idSet298 from idSet10 (slot 2). idSet296 equals
     * idSet12 outright.
     */
    public static final int[] idSet295 = new int[]{
        2131099696,
        2131100000,
        2131099872,
        2131100008
    };

    public static final int[] idSet296 = new int[]{
        2131099696,
        2131100022,
        2131099872,
        2131100008
    };

    public static final int[] idSet297 = new int[]{
        2131099997,
        2131099999,
        2131099872,
        2131100004
    };

    public static final int[] idSet298 = new int[]{
        2131099696,
        2131099999,
        2131099715,
        2131100008
    };

    public static final int[] idSet299 = new int[]{
        2131232631,
        2131232632,
        2131232633,
        2131232634
    };

    /**
     * Slots 0 and 2 are equal, and slots 0 and 1 match the first two of idSet4.
     */
    public static final int[] idSet300 = new int[]{
        2131099997,
        2131100000,
        2131099997,
        2131100008
    };

    /**
     * Slots 0 to 2 repeat the first three values of idSet1, so this set differs from idSet1 only
     * in slot 3. idSet302 puts idSet1's first value in three slots.
     */
    public static final int[] idSet301 = new int[]{
        2131100406,
        2131099696,
        2131100406,
        2131099949
    };

    public static final int[] idSet302 = new int[]{
        2131100406,
        2131100406,
        2131100406,
        2131100317
    };

    /**
     * idSet304 to idSet307 each put a different member of one consecutive run of four in slot 2,
     * descending in declaration order from idSet304 to idSet307. idSet303 has a separate slot 2
     * value, the same one found in idSet2, idSet8 and idSet14.
     */
    public static final int[] idSet303 = new int[]{
        2131099997,
        2131099997,
        2131099816,
        2131100169
    };

    public static final int[] idSet304 = new int[]{
        2131100406,
        2131100406,
        2131099812,
        2131100008
    };

    public static final int[] idSet305 = new int[]{
        2131100406,
        2131100406,
        2131099811,
        2131100169
    };

    public static final int[] idSet306 = new int[]{
        2131099696,
        2131100022,
        2131099810,
        2131100169
    };

    public static final int[] idSet307 = new int[]{
        2131099696,
        2131100022,
        2131099809,
        2131100008
    };

    public static final int[] idSet308 = new int[]{
        2131233856,
        2131233857,
        2131233858,
        2131233859
    };

    public static final int[] idSet309 = new int[]{
        2131233860,
        2131233861,
        2131233862,
        2131233863
    };

    public static final int[] idSet310 = new int[]{
        2131232921,
        2131232922,
        2131232923,
        2131232924
    };

    /**
     * idSet311 to idSet314 split eight consecutive values two per set in the a, a, a + 1, a + 1
     * shape, here declared in rising order.
     */
    public static final int[] idSet311 = new int[]{
        2131234150,
        2131234150,
        2131234151,
        2131234151
    };

    public static final int[] idSet312 = new int[]{
        2131234152,
        2131234152,
        2131234153,
        2131234153
    };

    public static final int[] idSet313 = new int[]{
        2131234154,
        2131234154,
        2131234155,
        2131234155
    };

    public static final int[] idSet314 = new int[]{
        2131234156,
        2131234156,
        2131234157,
        2131234157
    };

    /**
     * idSet315 to idSet318 cover sixteen consecutive values, from idSet317 (lowest) through
     * idSet315, idSet318 and idSet316.
     */
    public static final int[] idSet315 = new int[]{
        2131232238,
        2131232239,
        2131232240,
        2131232241
    };

    public static final int[] idSet316 = new int[]{
        2131232246,
        2131232247,
        2131232248,
        2131232249
    };

    public static final int[] idSet317 = new int[]{
        2131232234,
        2131232235,
        2131232236,
        2131232237
    };

    public static final int[] idSet318 = new int[]{
        2131232242,
        2131232243,
        2131232244,
        2131232245
    };

    /**
     * idSet319 differs from idSet12 only in slot 1, and idSet320 differs from idSet14 only in slot
     * 2.
     */
    public static final int[] idSet319 = new int[]{
        2131099696,
        2131099699,
        2131099872,
        2131100008
    };

    public static final int[] idSet320 = new int[]{
        2131099698,
        2131100022,
        2131099743,
        2131100169
    };

    public static final int[] idSet321 = new int[]{
        2131230972,
        2131230973,
        2131230974,
        2131230975
    };

    /**
     * Neither idSet322 nor idSet323 holds a consecutive pair in neighbouring slots. Their slot 0
     * values are adjacent integers, as are their slot 2 values, and idSet323 repeats slots 1 and 3
     * of idSet3.
     */
    public static final int[] idSet322 = new int[]{
        2131100237,
        2131099874,
        2131099757,
        2131099877
    };

    public static final int[] idSet323 = new int[]{
        2131100236,
        2131099999,
        2131099758,
        2131100004
    };

    /**
     * idSet324 to idSet326 fill the twelve values ending just before idSet79 begins, declared out
     * of order: idSet326 lies between idSet324 and idSet325 numerically.
     */
    public static final int[] idSet324 = new int[]{
        2131232483,
        2131232484,
        2131232485,
        2131232486
    };

    public static final int[] idSet325 = new int[]{
        2131232491,
        2131232492,
        2131232493,
        2131232494
    };

    public static final int[] idSet326 = new int[]{
        2131232487,
        2131232488,
        2131232489,
        2131232490
    };

    /**
     * idSet327 to idSet330 each repeat one value, and those values continue runs held elsewhere.
     * idSet330 and idSet329 follow directly after idSet333, and idSet327 and idSet328 directly
     * after idSet334.
     */
    public static final int[] idSet327 = new int[]{
        2131233959,
        2131233959,
        2131233959,
        2131233959
    };

    public static final int[] idSet328 = new int[]{
        2131233960,
        2131233960,
        2131233960,
        2131233960
    };

    public static final int[] idSet329 = new int[]{
        2131233908,
        2131233908,
        2131233908,
        2131233908
    };

    public static final int[] idSet330 = new int[]{
        2131233907,
        2131233907,
        2131233907,
        2131233907
    };

    /**
     * Slot 2 here is slot 2 of idSet5, and in idSet332 slot 2 is slot 2 of idSet6. In both, slots
     * 0 and 1 are a consecutive pair.
     */
    public static final int[] idSet331 = new int[]{
        2131100187,
        2131100188,
        2131099794,
        2131100190
    };

    public static final int[] idSet332 = new int[]{
        2131100202,
        2131100203,
        2131099793,
        2131100205
    };

    public static final int[] idSet333 = new int[]{
        2131233903,
        2131233904,
        2131233905,
        2131233906
    };

    public static final int[] idSet334 = new int[]{
        2131233955,
        2131233956,
        2131233957,
        2131233958
    };

    public static final int[] idSet335 = new int[]{
        2131233973,
        2131233974,
        2131233975,
        2131233976
    };

    /**
     * Slots 0 and 1 hold consecutive values in descending order while slots 2 and 3 continue
     * upward, so the four values are a run with its first pair swapped.
     */
    public static final int[] idSet336 = new int[]{
        2131100177,
        2131100176,
        2131100178,
        2131100179
    };

    /**
     * Slot 0 is the first value of idSet1; slots 1 to 3 are consecutive.
     */
    public static final int[] idSet337 = new int[]{
        2131100406,
        2131100199,
        2131100200,
        2131100201
    };

    /**
     * Slots 0, 1 and 3 are close together while slot 2 lies apart from them.
     */
    public static final int[] idSet338 = new int[]{
        2131100115,
        2131100116,
        2131099761,
        2131100118
    };

    /**
     * idSet341, idSet342, idSet340 and idSet339 cover fifteen consecutive values. idSet342
     * contributes only its slots 1 to 3, and its slot 0 lies below the run.
     */
    public static final int[] idSet339 = new int[]{
        2131233502,
        2131233503,
        2131233504,
        2131233505
    };

    public static final int[] idSet340 = new int[]{
        2131233498,
        2131233499,
        2131233500,
        2131233501
    };

    public static final int[] idSet341 = new int[]{
        2131233491,
        2131233492,
        2131233493,
        2131233494
    };

    public static final int[] idSet342 = new int[]{
        2131233486,
        2131233495,
        2131233496,
        2131233497
    };

    /**
     * idSet343 and idSet344 form one run of eight.
     */
    public static final int[] idSet343 = new int[]{
        2131234931,
        2131234932,
        2131234933,
        2131234934
    };

    public static final int[] idSet344 = new int[]{
        2131234935,
        2131234936,
        2131234937,
        2131234938
    };

    public static final int[] idSet345 = new int[]{
        2131232643,
        2131232644,
        2131232645,
        2131232646
    };

    /*
     * The sets below are the ones the screens read by name. Where a screen and its clone read the
     * same set, one by name and one by number, the name stands for that numbered set; the others
     * hold one resource (widgets_theme_named.xml) for all four themes.
     */
    public static final int[] aShareChartIcons = all(R.drawable.theme_a_share_chart_icons);
    /**
     * Each all call returns a new array, so every field initialized this way owns its own array of
     * four equal ids; two fields built from the same R constant would still be separate arrays.
     * The R constants are resolved when this class compiles, so a resource name that does not
     * exist stops the build here.
     */
    public static final int[] aShareChartTabIcons = all(R.drawable.theme_a_share_chart_tab_icons);
    public static final int[] aShareIndexConstituentsIcons = all(R.drawable.theme_a_share_index_constituents_icons);
    public static final int[] aShareIndexConstituentsTabIcons = all(R.drawable.theme_a_share_index_constituents_tab_icons);
    public static final int[] aShareLatestSearchIcons = all(R.drawable.theme_a_share_latest_search_icons);
    public static final int[] aShareLatestSearchTabIcons = all(R.drawable.theme_a_share_latest_search_tab_icons);
    public static final int[] aShareQuoteIcons = all(R.drawable.theme_a_share_quote_icons);
    public static final int[] aShareQuoteTabIcons = all(R.drawable.theme_a_share_quote_tab_icons);
    public static final int[] aShareTop20Icons = all(R.drawable.theme_a_share_top20_icons);
    public static final int[] aShareTop20TabIcons = all(R.drawable.theme_a_share_top20_tab_icons);
    public static final int[] aShareWatchlistIcons = all(R.drawable.theme_a_share_watchlist_icons);
    public static final int[] aShareWatchlistTabIcons = all(R.drawable.theme_a_share_watchlist_tab_icons);
    public static final int[] activeLeftTabBackgrounds = all(R.drawable.theme_active_left_tab_backgrounds);
    public static final int[] activeRightTabBackgrounds = all(R.drawable.theme_active_right_tab_backgrounds);
    public static final int[] activeTabBackgrounds = all(R.drawable.theme_active_tab_backgrounds);
    /**
     * R.color and R.drawable ids end up as plain ints in the same kind of array, and nothing in
     * the array records which kind a slot holds. The reader must know whether to load a color or a
     * drawable from it.
     */
    public static final int[] activeTabTextColors = all(R.color.theme_active_tab_text_colors);
    public static final int[] ahIcons = all(R.drawable.theme_ah_icons);
    public static final int[] ahTabIcons = all(R.drawable.theme_ah_tab_icons);
    public static final int[] allNewsIcons = all(R.drawable.theme_all_news_icons);
    public static final int[] analystsViewsIcons = all(R.drawable.theme_analysts_views_icons);
    /**
     * Bound to the same array object as idSet4, not a copy. The numbered field must be declared
     * earlier in the class, because Java rejects a read of a static field by simple name in an
     * initializer placed before that field's declaration.
     */
    public static final int[] app_color_grey_white = idSet4;
    /**
     * green_over_red is idSet293 and red_over_green is idSet292, so the two names differ only in
     * slot 2.
     */
    public static final int[] app_color_reverse_green_over_red = idSet293;
    public static final int[] app_color_reverse_red_over_green = idSet292;
    /**
     * Built by all from an R.color constant, unlike the aliases above it, so it is a fresh array
     * rather than a shared one.
     */
    public static final int[] app_color_white_black = all(R.color.theme_app_color_white_black);
    public static final int[] arrowDownIcons = all(R.drawable.theme_arrow_down_icons);
    public static final int[] arrowDownIconsAlt = all(R.drawable.theme_arrow_down_icons_alt);
    public static final int[] arrowUpIcons = all(R.drawable.theme_arrow_up_icons);
    public static final int[] arrowUpIconsAlt = all(R.drawable.theme_arrow_up_icons_alt);
    public static final int[] atTheMoneyColors = all(R.color.theme_at_the_money_colors);
    public static final int[] backgroundColorIds = all(R.color.theme_background_color_ids);
    public static final int[] basicFundamentalsIcons = all(R.drawable.theme_basic_fundamentals_icons);
    public static final int[] basicFundamentalsTabIcons = all(R.drawable.theme_basic_fundamentals_tab_icons);
    public static final int[] blockTradeIcons = all(R.drawable.theme_block_trade_icons);
    public static final int[] blueColors = all(R.color.theme_blue_colors);
    public static final int[] bottomBackgroundIds = all(R.drawable.theme_bottom_background_ids);
    public static final int[] breakHighBadgeBackgrounds = all(R.drawable.theme_break_high_badge_backgrounds);
    public static final int[] breakHighBadgeTextColors = all(R.color.theme_break_high_badge_text_colors);
    public static final int[] breakLowBadgeBackgrounds = all(R.drawable.theme_break_low_badge_backgrounds);
    public static final int[] breakLowBadgeTextColors = all(R.color.theme_break_low_badge_text_colors);
    public static final int[] bubblePopupDot = all(R.drawable.theme_bubble_popup_dot);
    public static final int[] bubblePopupDotSelected = all(R.drawable.theme_bubble_popup_dot_selected);
    public static final int[] buttonTextColorLists = all(R.color.theme_button_text_color_lists);
    public static final int[] buttonTextColors = all(R.color.theme_button_text_colors);
    public static final int[] candleIcons = all(R.drawable.theme_candle_icons);
    public static final int[] candleSelectedIcons = all(R.drawable.theme_candle_selected_icons);
    public static final int[] capRaisedColorIds = all(R.color.theme_cap_raised_color_ids);
    public static final int[] chartBackgroundColors = all(R.color.theme_chart_background_colors);
    public static final int[] chinaAShareNewsIcons = all(R.drawable.theme_china_ashare_news_icons);
    public static final int[] chinaEconomyIcons = all(R.drawable.theme_china_economy_icons);
    public static final int[] chinaMarketTopNewsIcons = all(R.drawable.theme_china_market_top_news_icons);
    public static final int[] cnHolidayColors = all(R.color.theme_cn_holiday_colors);
    public static final int[] corporateEventsIcons = all(R.drawable.theme_corporate_events_icons);
    public static final int[] corporateEventsTabIcons = all(R.drawable.theme_corporate_events_tab_icons);
    public static final int[] currentIposIcons = all(R.drawable.theme_current_ipos_icons);
    public static final int[] currentIposTabIcons = all(R.drawable.theme_current_ipos_tab_icons);
    public static final int[] dataTypeIcons = all(R.drawable.theme_data_type_icons);
    public static final int[] defaultColors = all(R.color.theme_default_colors);
    public static final int[] defaultTextColors = all(R.color.theme_default_text_colors);
    public static final int[] detailedQuoteIcons = all(R.drawable.theme_detailed_quote_icons);
    public static final int[] detailedQuoteMenuIcons = all(R.drawable.theme_detailed_quote_menu_icons);
    public static final int[] detailedQuoteShortcutIcons = all(R.drawable.theme_detailed_quote_shortcut_icons);
    public static final int[] detailedQuoteTabIcons = all(R.drawable.theme_detailed_quote_tab_icons);
    public static final int[] dividendColorIds = all(R.color.theme_dividend_color_ids);
    public static final int[] dividendHistoryIcons = all(R.drawable.theme_dividend_history_icons);
    public static final int[] dividendHistoryTabIcons = all(R.drawable.theme_dividend_history_tab_icons);
    public static final int[] downArrowAltIds = all(R.drawable.theme_down_arrow_alt_ids);
    public static final int[] downArrowIcons = all(R.drawable.theme_down_arrow_icons);
    public static final int[] downArrowIconsAlt = all(R.drawable.theme_down_arrow_icons_alt);
    public static final int[] downArrowIconsInverted = all(R.drawable.theme_down_arrow_icons_inverted);
    public static final int[] downArrowIds = all(R.drawable.theme_down_arrow_ids);
    public static final int[] downArrowPrimaryIds = all(R.drawable.theme_down_arrow_primary_ids);
    public static final int[] downArrowSecondaryIds = all(R.drawable.theme_down_arrow_secondary_ids);
    public static final int[] downArrows = all(R.drawable.theme_down_arrows);
    public static final int[] downArrowsAlt = all(R.drawable.theme_down_arrows_alt);
    public static final int[] downArrowsInverse = all(R.drawable.theme_down_arrows_inverse);
    public static final int[] downChangeBackgrounds = all(R.drawable.theme_down_change_backgrounds);
    public static final int[] downChangeBackgroundsAlt = all(R.drawable.theme_down_change_backgrounds_alt);
    public static final int[] downColorBackgrounds = all(R.color.theme_down_color_backgrounds);
    public static final int[] downColorIds = all(R.color.theme_down_color_ids);
    public static final int[] downIndicators = all(R.drawable.theme_down_indicators);
    public static final int[] downIndicatorsInverse = all(R.drawable.theme_down_indicators_inverse);
    /**
     * drop_arrow and drop_arrow_stable_color share their arrays with idSet264 and idSet261. Both
     * sets use the a, a, a + 1, a + 1 layout, so slots 0 and 1 resolve to one id and slots 2 and 3
     * to the next.
     */
    public static final int[] drop_arrow = idSet264;
    public static final int[] drop_arrow_stable_color = idSet261;
    public static final int[] editTextBackgrounds = all(R.drawable.theme_edit_text_backgrounds);
    public static final int[] etfsIcons = all(R.drawable.theme_etfs_icons);
    public static final int[] etfsTabIcons = all(R.drawable.theme_etfs_tab_icons);
    public static final int[] fallArrowIcons = all(R.drawable.theme_fall_arrow_icons);
    public static final int[] fallBadgeBackgrounds = all(R.drawable.theme_fall_badge_backgrounds);
    public static final int[] fallBadgeTextColors = all(R.color.theme_fall_badge_text_colors);
    public static final int[] flashBackgroundColors = all(R.color.theme_flash_background_colors);
    public static final int[] flashIcons = all(R.drawable.theme_flash_icons);
    public static final int[] flatChangeBackgrounds = all(R.drawable.theme_flat_change_backgrounds);
    public static final int[] fontSizeBarLarge = all(R.drawable.theme_font_size_bar_large);
    public static final int[] fontSizeBarMedium = all(R.drawable.theme_font_size_bar_medium);
    public static final int[] fontSizeBarSmall = all(R.drawable.theme_font_size_bar_small);
    public static final int[] footerTextColors = all(R.color.theme_footer_text_colors);
    public static final int[] forexIcons = all(R.drawable.theme_forex_icons);
    public static final int[] forexTabIcons = all(R.drawable.theme_forex_tab_icons);
    public static final int[] grayColors = all(R.color.theme_gray_colors);
    public static final int[] greenBackgrounds = all(R.drawable.theme_green_backgrounds);
    public static final int[] greenBadgeBackgrounds = all(R.drawable.theme_green_badge_backgrounds);
    public static final int[] greenBadgeTextColors = all(R.color.theme_green_badge_text_colors);
    public static final int[] greenColors = all(R.color.theme_green_colors);
    public static final int[] greenDownArrow = all(R.drawable.theme_green_down_arrow);
    public static final int[] greenDownArrows = all(R.drawable.theme_green_down_arrows);
    public static final int[] greenLabelBackgrounds = all(R.drawable.theme_green_label_backgrounds);
    public static final int[] greenLabelTextColors = all(R.color.theme_green_label_text_colors);
    public static final int[] greenTextColor = all(R.color.theme_green_text_color);
    public static final int[] greenTextColors = all(R.color.theme_green_text_colors);
    public static final int[] greenUpArrow = all(R.drawable.theme_green_up_arrow);
    public static final int[] greenUpArrows = all(R.drawable.theme_green_up_arrows);
    public static final int[] gridLineColors = all(R.color.theme_grid_line_colors);
    public static final int[] halfdayColors = all(R.color.theme_halfday_colors);
    public static final int[] headerBackgrounds = all(R.drawable.theme_header_backgrounds);
    public static final int[] headerBackgroundsNoAction = all(R.drawable.theme_header_backgrounds_no_action);
    public static final int[] highBadgeBackgrounds = all(R.drawable.theme_high_badge_backgrounds);
    public static final int[] highBadgeTextColors = all(R.color.theme_high_badge_text_colors);
    public static final int[] holidayColors = all(R.color.theme_holiday_colors);
    public static final int[] homeButtonAltBackgrounds = all(R.drawable.theme_home_button_alt_backgrounds);
    public static final int[] homeButtonBackgrounds = all(R.drawable.theme_home_button_backgrounds);
    public static final int[] id60 = all(R.color.theme_id60);
    public static final int[] inTheMoneyColors = all(R.color.theme_in_the_money_colors);
    public static final int[] inactiveLeftTabBackgrounds = all(R.drawable.theme_inactive_left_tab_backgrounds);
    public static final int[] inactiveRightTabBackgrounds = all(R.drawable.theme_inactive_right_tab_backgrounds);
    public static final int[] inactiveTabBackgrounds = all(R.drawable.theme_inactive_tab_backgrounds);
    public static final int[] inactiveTabTextColors = all(R.color.theme_inactive_tab_text_colors);
    public static final int[] indexConstituentsIcons = all(R.drawable.theme_index_constituents_icons);
    public static final int[] indexConstituentsTabIcons = all(R.drawable.theme_index_constituents_tab_icons);
    public static final int[] indicesIcons = all(R.drawable.theme_indices_icons);
    public static final int[] indicesTabIcons = all(R.drawable.theme_indices_tab_icons);
    public static final int[] industryConstituentsIcons = all(R.drawable.theme_industry_constituents_icons);
    public static final int[] industryConstituentsTabIcons = all(R.drawable.theme_industry_constituents_tab_icons);
    public static final int[] inputTextColors = all(R.color.theme_input_text_colors);
    public static final int[] ipoCalendarIcons = all(R.drawable.theme_ipo_calendar_icons);
    public static final int[] ipoCalendarTabIcons = all(R.drawable.theme_ipo_calendar_tab_icons);
    public static final int[] ipoEndIcons = all(R.drawable.theme_ipo_end_icons);
    public static final int[] ipoFixedIcons = all(R.drawable.theme_ipo_fixed_icons);
    public static final int[] ipoInProgressIcons = all(R.drawable.theme_ipo_in_progress_icons);
    public static final int[] ipoListingIcons = all(R.drawable.theme_ipo_listing_icons);
    public static final int[] ipoResultIcons = all(R.drawable.theme_ipo_result_icons);
    public static final int[] ipoStartIcons = all(R.drawable.theme_ipo_start_icons);
    public static final int[] labelTextColors = all(R.color.theme_label_text_colors);
    public static final int[] lastBottomBackgroundIds = all(R.drawable.theme_last_bottom_background_ids);
    public static final int[] lastSingleBackgroundIds = all(R.drawable.theme_last_single_background_ids);
    public static final int[] latestNewsIcons = all(R.drawable.theme_latest_news_icons);
    public static final int[] latestSearchIcons = all(R.drawable.theme_latest_search_icons);
    public static final int[] latestSearchMenuIcons = all(R.drawable.theme_latest_search_menu_icons);
    public static final int[] latestSearchShortcutIcons = all(R.drawable.theme_latest_search_shortcut_icons);
    public static final int[] latestSearchTabIcons = all(R.drawable.theme_latest_search_tab_icons);
    public static final int[] leftButtonBackgrounds = all(R.drawable.theme_left_button_backgrounds);
    public static final int[] leftTabSelectedBackgrounds = all(R.drawable.theme_left_tab_selected_backgrounds);
    public static final int[] leftTabUnselectedBackgrounds = all(R.drawable.theme_left_tab_unselected_backgrounds);
    public static final int[] lineIcons = all(R.drawable.theme_line_icons);
    public static final int[] lineSelectedIcons = all(R.drawable.theme_line_selected_icons);
    public static final int[] linkColorIds = all(R.color.theme_link_color_ids);
    public static final int[] linkColors = all(R.color.theme_link_colors);
    public static final int[] linkTextColors = all(R.color.theme_link_text_colors);
    public static final int[] listedIpoIcons = all(R.drawable.theme_listed_ipo_icons);
    public static final int[] listedIpoTabIcons = all(R.drawable.theme_listed_ipo_tab_icons);
    public static final int[] loginIcons = all(R.drawable.theme_login_icons);
    public static final int[] lowBadgeBackgrounds = all(R.drawable.theme_low_badge_backgrounds);
    public static final int[] lowBadgeTextColors = all(R.color.theme_low_badge_text_colors);
    public static final int[] mainChartIcons = all(R.drawable.theme_main_chart_icons);
    public static final int[] mainChartSelectedIcons = all(R.drawable.theme_main_chart_selected_icons);
    public static final int[] marketIntelligenceIcons = all(R.drawable.theme_market_intelligence_icons);
    public static final int[] middleBackgroundIds = all(R.drawable.theme_middle_background_ids);
    public static final int[] nameColorIds = all(R.color.theme_name_color_ids);
    public static final int[] negativeColors = all(R.color.theme_negative_colors);
    public static final int[] neutralColorIds = all(R.color.theme_neutral_color_ids);
    public static final int[] neutralColors = all(R.color.theme_neutral_colors);
    public static final int[] neutralTextColors = all(R.color.theme_neutral_text_colors);
    public static final int[] newsIcons = all(R.drawable.theme_news_icons);
    public static final int[] newsTabIcons = all(R.drawable.theme_news_tab_icons);
    public static final int[] normalTabColors = all(R.color.theme_normal_tab_colors);
    public static final int[] normalTextColors = all(R.color.theme_normal_text_colors);
    public static final int[] northboundQuotaIcons = all(R.drawable.theme_northbound_quota_icons);
    public static final int[] northboundQuotaTabIcons = all(R.drawable.theme_northbound_quota_tab_icons);
    public static final int[] ohlcIcons = all(R.drawable.theme_ohlc_icons);
    public static final int[] ohlcSelectedIcons = all(R.drawable.theme_ohlc_selected_icons);
    public static final int[] optionBackgrounds = all(R.drawable.theme_option_backgrounds);
    public static final int[] optionTextColors = all(R.color.theme_option_text_colors);
    public static final int[] orderStatusMenuIcons = all(R.drawable.theme_order_status_menu_icons);
    public static final int[] outOfTheMoneyColors = all(R.color.theme_out_of_the_money_colors);
    public static final int[] pauseIcons = all(R.drawable.theme_pause_icons);
    public static final int[] playIcons = all(R.drawable.theme_play_icons);
    public static final int[] popupBackgrounds = all(R.drawable.theme_popup_backgrounds);
    public static final int[] popupHeaderColors = all(R.color.theme_popup_header_colors);
    public static final int[] popupThemes = all(R.drawable.theme_popup_themes);
    public static final int[] positiveColors = all(R.color.theme_positive_colors);
    public static final int[] priceDroppedIcons = all(R.drawable.theme_price_dropped_icons);
    public static final int[] priceFluctuatedIcons = all(R.drawable.theme_price_fluctuated_icons);
    public static final int[] priceRisenIcons = all(R.drawable.theme_price_risen_icons);
    public static final int[] primaryColorIds = all(R.color.theme_primary_color_ids);
    public static final int[] primaryColors = all(R.color.theme_primary_colors);
    public static final int[] primaryDownArrows = all(R.drawable.theme_primary_down_arrows);
    public static final int[] primaryPriceColors = all(R.color.theme_primary_price_colors);
    public static final int[] primaryUpArrows = all(R.drawable.theme_primary_up_arrows);
    public static final int[] quoteIcons = all(R.drawable.theme_quote_icons);
    public static final int[] quoteTabIcons = all(R.drawable.theme_quote_tab_icons);
    public static final int[] redBackgrounds = all(R.drawable.theme_red_backgrounds);
    public static final int[] redBadgeBackgrounds = all(R.drawable.theme_red_badge_backgrounds);
    public static final int[] redBadgeTextColors = all(R.color.theme_red_badge_text_colors);
    public static final int[] redColors = all(R.color.theme_red_colors);
    public static final int[] redDownArrow = all(R.drawable.theme_red_down_arrow);
    public static final int[] redDownArrows = all(R.drawable.theme_red_down_arrows);
    public static final int[] redLabelBackgrounds = all(R.drawable.theme_red_label_backgrounds);
    public static final int[] redLabelTextColors = all(R.color.theme_red_label_text_colors);
    public static final int[] redTextColor = all(R.color.theme_red_text_color);
    public static final int[] redTextColors = all(R.color.theme_red_text_colors);
    public static final int[] redUpArrow = all(R.drawable.theme_red_up_arrow);
    public static final int[] redUpArrows = all(R.drawable.theme_red_up_arrows);
    public static final int[] relatedCbbcsIcons = all(R.drawable.theme_related_cbbcs_icons);
    public static final int[] relatedCbbcsTabIcons = all(R.drawable.theme_related_cbbcs_tab_icons);
    public static final int[] relatedWarrantsIcons = all(R.drawable.theme_related_warrants_icons);
    public static final int[] relatedWarrantsTabIcons = all(R.drawable.theme_related_warrants_tab_icons);
    public static final int[] resultColorIds = all(R.color.theme_result_color_ids);
    public static final int[] rightButtonBackgrounds = all(R.drawable.theme_right_button_backgrounds);
    public static final int[] rightTabSelectedBackgrounds = all(R.drawable.theme_right_tab_selected_backgrounds);
    public static final int[] rightTabUnselectedBackgrounds = all(R.drawable.theme_right_tab_unselected_backgrounds);
    public static final int[] riseArrowIcons = all(R.drawable.theme_rise_arrow_icons);
    public static final int[] riseArrowIconsAlt = all(R.drawable.theme_rise_arrow_icons_alt);
    public static final int[] riseBadgeBackgrounds = all(R.drawable.theme_rise_badge_backgrounds);
    public static final int[] riseBadgeTextColors = all(R.color.theme_rise_badge_text_colors);
    /**
     * rise_arrow and rise_arrow_stable_color share their arrays with idSet262 and idSet263, in the
     * same two-ids-per-set layout as the drop_arrow pair.
     */
    public static final int[] rise_arrow = idSet262;
    public static final int[] rise_arrow_stable_color = idSet263;
    public static final int[] secondaryColorIds = all(R.color.theme_secondary_color_ids);
    public static final int[] secondaryColors = all(R.color.theme_secondary_colors);
    public static final int[] secondaryDownArrows = all(R.drawable.theme_secondary_down_arrows);
    public static final int[] secondaryPriceColors = all(R.color.theme_secondary_price_colors);
    public static final int[] secondaryUpArrows = all(R.drawable.theme_secondary_up_arrows);
    public static final int[] selectedOptionBackgrounds = all(R.drawable.theme_selected_option_backgrounds);
    public static final int[] selectedOptionTextColors = all(R.color.theme_selected_option_text_colors);
    public static final int[] selectedTabColors = all(R.color.theme_selected_tab_colors);
    public static final int[] selectedTabTextColors = all(R.color.theme_selected_tab_text_colors);
    public static final int[] selectedTextColors = all(R.color.theme_selected_text_colors);
    public static final int[] shadowColors = all(R.color.theme_shadow_colors);
    public static final int[] singleBackgroundIds = all(R.drawable.theme_single_background_ids);
    public static final int[] singleDataTypeIcons = all(R.drawable.theme_single_data_type_icons);
    public static final int[] splitMergeColorIds = all(R.color.theme_split_merge_color_ids);
    public static final int[] sponsorPerformIcons = all(R.drawable.theme_sponsor_perform_icons);
    public static final int[] sponsorPerformTabIcons = all(R.drawable.theme_sponsor_perform_tab_icons);
    public static final int[] stockChartIcons = all(R.drawable.theme_stock_chart_icons);
    public static final int[] stockChartTabIcons = all(R.drawable.theme_stock_chart_tab_icons);
    public static final int[] stockConnectNewsIcons = all(R.drawable.theme_stock_connect_news_icons);
    public static final int[] stockConnectNewsTabIcons = all(R.drawable.theme_stock_connect_news_tab_icons);
    public static final int[] technicalAnalysisIcons = all(R.drawable.theme_technical_analysis_icons);
    public static final int[] teletextMenuIcons = all(R.drawable.theme_teletext_menu_icons);
    public static final int[] teletextShortcutIcons = all(R.drawable.theme_teletext_shortcut_icons);
    public static final int[] textColors = all(R.color.theme_text_colors);
    public static final int[] themeColors = all(R.color.theme_theme_colors);
    public static final int[] todayIcons = all(R.drawable.theme_today_icons);
    public static final int[] top20Icons = all(R.drawable.theme_top20_icons);
    public static final int[] top20TabIcons = all(R.drawable.theme_top20_tab_icons);
    public static final int[] topBackgroundIds = all(R.drawable.theme_top_background_ids);
    public static final int[] unchangedBackgrounds = all(R.drawable.theme_unchanged_backgrounds);
    public static final int[] unchangedColorIds = all(R.color.theme_unchanged_color_ids);
    public static final int[] ungroupedBackgroundIds = all(R.drawable.theme_ungrouped_background_ids);
    public static final int[] unselectedTabTextColors = all(R.color.theme_unselected_tab_text_colors);
    public static final int[] upArrowAltIds = all(R.drawable.theme_up_arrow_alt_ids);
    public static final int[] upArrowIcons = all(R.drawable.theme_up_arrow_icons);
    public static final int[] upArrowIconsAlt = all(R.drawable.theme_up_arrow_icons_alt);
    public static final int[] upArrowIconsInverted = all(R.drawable.theme_up_arrow_icons_inverted);
    public static final int[] upArrowIds = all(R.drawable.theme_up_arrow_ids);
    public static final int[] upArrowPrimaryIds = all(R.drawable.theme_up_arrow_primary_ids);
    public static final int[] upArrowSecondaryIds = all(R.drawable.theme_up_arrow_secondary_ids);
    public static final int[] upArrows = all(R.drawable.theme_up_arrows);
    public static final int[] upArrowsAlt = all(R.drawable.theme_up_arrows_alt);
    public static final int[] upArrowsInverse = all(R.drawable.theme_up_arrows_inverse);
    public static final int[] upChangeBackgrounds = all(R.drawable.theme_up_change_backgrounds);
    public static final int[] upChangeBackgroundsAlt = all(R.drawable.theme_up_change_backgrounds_alt);
    public static final int[] upColorBackgrounds = all(R.color.theme_up_color_backgrounds);
    public static final int[] upColorIds = all(R.color.theme_up_color_ids);
    public static final int[] upDownOptionBackground = all(R.drawable.theme_up_down_option_background);
    public static final int[] upDownOptionSelectedBackground = all(R.drawable.theme_up_down_option_selected_background);
    public static final int[] upDownOptionSelectedTextColor = all(R.color.theme_up_down_option_selected_text_color);
    public static final int[] upDownOptionTextColor = all(R.color.theme_up_down_option_text_color);
    public static final int[] upIndicators = all(R.drawable.theme_up_indicators);
    public static final int[] upIndicatorsInverse = all(R.drawable.theme_up_indicators_inverse);
    public static final int[] upcomingIpoIcons = all(R.drawable.theme_upcoming_ipo_icons);
    public static final int[] upcomingIpoTabIcons = all(R.drawable.theme_upcoming_ipo_tab_icons);
    public static final int[] usHolidayColors = all(R.color.theme_us_holiday_colors);
    public static final int[] valueTextColors = all(R.color.theme_value_text_colors);
    public static final int[] watchlistIcons = all(R.drawable.theme_watchlist_icons);
    public static final int[] watchlistMenuIcons = all(R.drawable.theme_watchlist_menu_icons);
    public static final int[] watchlistShortcutIcons = all(R.drawable.theme_watchlist_shortcut_icons);
    public static final int[] watchlistTabIcons = all(R.drawable.theme_watchlist_tab_icons);
    /**
     * Shares idSet1's array, so it has only two distinct ids, alternating across its four slots.
     */
    public static final int[] webViewBackground = idSet1;
    /**
     * week52_green_tile is idSet57 and week52_red_tile is idSet56; both are plain runs of four,
     * one directly after the other.
     */
    public static final int[] week52_green_tile = idSet57;
    public static final int[] week52_red_tile = idSet56;
    public static final int[] weekHeaderColors = all(R.color.theme_week_header_colors);
    public static final int[] whiteColors = all(R.color.theme_white_colors);
    public static final int[] yellowColors = all(R.color.theme_yellow_colors);
    public static final int[] zoomOffIcons = all(R.drawable.theme_zoom_off_icons);
    public static final int[] zoomOnIcons = all(R.drawable.theme_zoom_on_icons);

    /**
     * Builds a new four-element array with id in every slot; for example, all(7) gives {7, 7, 7,
     * 7}. It runs during static initialization for each field above that calls it. Calling a
     * static method declared later is allowed, unlike reading a later field. No check is made on
     * id, so whatever int is passed is copied unchanged.
     */
    private static int[] all(int id) {
        // A fixed length of four matches every numbered set. Reading an index of 4 or more, or a
        // negative index, from any of these arrays throws ArrayIndexOutOfBoundsException.
        return new int[]{id, id, id, id};
    }
}
