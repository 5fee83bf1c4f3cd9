/*
 * Holds application-wide constants: values computed once at class load through Util.encryptText,
 * host strings taken from another class, signing strings, number formats, and lists of variant and
 * environment names.
 */
package app.core2;

import com.valletro.mwinner.Util;

import app.flags.Flags;

import java.text.DecimalFormat;

public class AppConfig {

	public final static String configValue1 = Util.encryptText("220EA1776D5FA76565ECC46D618ABB42381280645F97F4D6FD3D6F87760EC06F");
	public final static String configValue2 = Util.encryptText("A6B12A1F373724067438831BF1104FBBE82B24F04BF778F499DB93A8875089D13E1A0FBC06708803EC842D76EF38B674");
	public final static String configValue3 = Util.encryptText("e0e18e15ade641a3cef00f07a0653d2f664b27a9a00cd55f5b5380ea33245fa8391b42fedcbc7ecb77038fc9ceec289c");
	public final static String configValue4 = Util.encryptText("e0e18e15ade641a3cef00f07a0653d2f390ee51fef3fc09828445e5e7727c0113525b1d034d84593398621f7a7c1d87b");
	public final static String configValue5 = Util.encryptText("e0e18e15ade641a3cef00f07a0653d2f189578ab0d7baac17210bd16237cd6ca3525b1d034d84593398621f7a7c1d87b");
	public final static String configValue6 = Util.encryptText("e0e18e15ade641a3cef00f07a0653d2f0c1c0746d7ec257f32395c6dcb5e17e23525b1d034d84593398621f7a7c1d87b");

	/**
	 * Fixed at class load: configValue2 when Flags.DEBUG is false, configValue1 otherwise.
	 */
	public final static String activeConfig = Flags.DEBUG == false ? configValue2 : configValue1;

	public final static String configValue8 = Util.encryptText("3480aebaebb65e3f54954c48681112aa500b367bf47402938777b4bcabc7979c");
	public final static String configValue9 = Util.encryptText("09086f7935c39b9d2ba30b0a755d4cddb9121e9f0eb469b848de89b21a854c9a");

	public final static String configValue10 = Util.encryptText("696f1857e63ae1fa07dbd082523de851e82b24f04bf778f499db93a8875089d1953bc0779d4780725791d3012819183d");

	/** The broker's web and secure web hosts (research pages): the app's own hidden hosts. */
	public final static String webHost = com.valletro.mwinner.AppUrls.mainHost;
	public final static String secureWebHost = com.valletro.mwinner.AppUrls.secureHost;

	/** The page the login dialog's reset-password link opens: the broker's secure web host. */
	public final static String passwordResetUrl = secureWebHost;

	/**
	 * Unlike the final fields, signingKey and signingSeed are plain static fields, so any code can
	 * replace them at run time.
	 */
	public static String signingKey = "test_key";

	public static String signingSeed = "YOUR_SECRET_KEY";

	/**
	 * Groups thousands without decimals, so 1234567 formats as 1,234,567. DecimalFormat is not
	 * synchronized, so these shared instances need outside locking when used from several threads.
	 */
	public final static DecimalFormat integerFormat = new DecimalFormat("###,###");

	/**
	 * Keeps up to four fraction digits and drops trailing zeros, so 1234.5 formats as 1,234.5.
	 */
	public final static DecimalFormat decimalFormat = new DecimalFormat("###,###.####");

	/**
	 * These arrays are final references, but their elements can still be reassigned.
	 */
	public final static String[] appVariants = { "androidstm", "androidstmc", "androidsnap", "androidbmp" };

	public final static String[] uatEnvironments = { "uat_cmccs1", "uat_cmccsnap2" };

}
