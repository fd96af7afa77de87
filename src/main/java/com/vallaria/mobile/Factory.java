/*
 * Turns a platform constant plus a state ID or interface into a fully qualified class name, then
 * loads it by reflection. getPackage gives the platform package, and getUIPackage adds the UI
 * subpackage to it. getClassForState, getInstance and wrap build their names on top of these two.
 * An unknown platform or key yields null. So does any loading, instantiation or cast failure,
 * which is printed rather than thrown.
 */
package com.vallaria.mobile;

public class Factory {

	private static final String basePackage = "com.vallaria.mobile.";

	private Factory() {
	}

	/**
	 * Example: ANDROID gives "com.vallaria.mobile.android."; any value outside the four platform
	 * constants gives null, which callers treat as "no class".
	 */
	public static String getPackage(int platform) {
		String pkg;

		switch (platform) {
			case IApplication.ANDROID:
				pkg = basePackage + "android.";
				break;
			case IApplication.BLACKBERRY:
				pkg = basePackage + "blackberry.";
				break;
			case IApplication.MIDP:
				pkg = basePackage + "midp.";
				break;
			case IApplication.WINDOWS_MOBILE:
				pkg = basePackage + "windowsmobile.";
				break;
			default:
				pkg = null;
				break;
		}
		return pkg;
	}

	/**
	 * MIDP UI classes live one level deeper; for example MIDP becomes
	 * "com.vallaria.mobile.midp.ui.lcdui." while BLACKBERRY becomes
	 * "com.vallaria.mobile.blackberry.ui.".
	 */
	public static String getUIPackage(int platform) {
		String pkg = getPackage(platform);

		if (pkg != null) {
			switch (platform) {
				case IApplication.MIDP:
					pkg = pkg + "ui.lcdui.";
					break;
				default:
					pkg = pkg + "ui.";
			}
		}
		return pkg;
	}

	/**
	 * Example: MIDP with MENU_STATE resolves to com.vallaria.mobile.midp.ui.lcdui.MenuUI. An
	 * unlisted state ID leaves clsName null and returns null.
	 */
	public static Class getClassForState(int platform, int stateID) {
		String clsName = null, pkg = null;

		pkg = getUIPackage(platform);
		switch (stateID) {
			case StateMachine.ACCEPT_REJECT_JOBS_STATE:
				clsName = "AcceptRejectJobsUI";
				break;

			case StateMachine.CHOOSE_REJECT_JOBS_STATE:
				clsName = "ChooseRejectJobsUI";
				break;

			case StateMachine.ADD_STOPS_STATE:
				clsName = "AddStopsUI";
				break;

			case StateMachine.POD_STATE:
				clsName = "PodUI";
				break;

			case StateMachine.COD_STATE:
				clsName = "CodUI";
				break;

			case StateMachine.LATE_REASON_STATE:
				clsName = "LateReasonUI";
				break;

			// Overrides the package, so this case resolves to java.lang.Boolean on any platform,
			// even one getPackage does not know.
			case StateMachine.SHUTDOWN_STATE:
				clsName = "Boolean";
				pkg     = "java.lang.";
				break;

			// Non-UI state: on Android it comes from the Android package, and on every other
			// value, unknown ones included, from the base package.
			case StateMachine.CHECK_SEND_DATA_STATE:
				clsName = "CheckSendDataState";
				switch (platform) {
					case IApplication.ANDROID:
						pkg = getPackage(platform);
						break;
					default:
						pkg = basePackage;
						break;
				}
				break;

			case StateMachine.CREATE_MANIFEST_STATE:
				clsName = "CreateManifestUI";
				break;

			case StateMachine.CREATE_EVENT_STATE:
				clsName = "CreateEventUI";
				break;

			case StateMachine.SELF_ASSIGN_STATE:
				clsName = "SelfAssignUI";
				break;

			case StateMachine.MESSAGE_SEND_STATE:
				clsName = "MessageSendUI";
				break;

			case StateMachine.GPS_INFO_STATE:
				clsName = "GpsInfoUI";
				break;

			case StateMachine.WEB_STATE:
				clsName = "WebUI";
				break;

			case StateMachine.ARRIVE_LOCATION_STATE:
				clsName = "ArriveLocationUI";
				break;

			case StateMachine.DEPART_LOCATION_STATE:
				clsName = "DepartLocationUI";
				break;

			case StateMachine.STOP_DETAIL_STATE:
				clsName = "StopDetailUI";
				break;

			case StateMachine.LIST_STOPS_STATE:
				clsName = "StopListUI";
				break;

			case StateMachine.LIST_STOP_DETAIL_STATE:
				clsName = "StopDetailListUI";
				break;

			case StateMachine.CHOOSE_STOP_COMPLETE_STATE:
				clsName = "ChooseStopCompleteUI";
				break;

			case StateMachine.SCAN_MATCH_STATE:
				clsName = "ScanOnOffUI";
				break;

			case StateMachine.HTTP_STATE:
				clsName = "HttpUI";
				break;

			case StateMachine.MESSAGE_DETAIL_STATE:
				clsName = "MessageDetailUI";
				break;

			case StateMachine.LIST_MESSAGES_STATE:
				clsName = "MessageListUI";
				break;

			case StateMachine.INITIAL_STATE:
				clsName = "InitialState";
				switch (platform) {
					case IApplication.ANDROID:
						pkg = getPackage(platform);
						break;
					default:
						pkg = basePackage;
						break;
				}
				break;

			case StateMachine.ADD_PIECE_STATE:
				clsName = "AddPieceUI";
				break;

			case StateMachine.PIECE_DETAIL_STATE:
				clsName = "PieceDetailUI";
				break;

			case StateMachine.LIST_PIECES_STATE:
				clsName = "PieceListUI";
				break;

			case StateMachine.SIGNATURE_CAPTURE_STATE:
				clsName = "SignatureCaptureUI";
				break;

			case StateMachine.LOGIN_STATE:
				clsName = "LoginUI";
				break;

			case StateMachine.MENU_STATE:
				clsName = "MenuUI";
				break;

			case StateMachine.CLOSE_MANIFEST_STATE:
				clsName = "CloseManifestUI";
				break;

			case StateMachine.LIST_MANIFESTS_STATE:
				clsName = "ManifestListUI";
				break;
		}

		Class clazz = null;

		if ((pkg == null) || (clsName == null))
			return null;

		try {
			clazz = Class.forName(pkg + clsName);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			clazz = null;
		}
		return clazz;
	}

	/**
	 * Only IRegularExpression is mapped; the name gets a platform suffix, e.g. BLACKBERRY loads
	 * com.vallaria.mobile.blackberry.RegExpBlackberry through its no-argument constructor. Any
	 * other class returns null.
	 */
	public static Object getInstance(int platform, Class cls) {
		Object   instance = null;
		String   clsName  = null;
		String   pkg      = getPackage(platform);

		if (cls == com.vallaria.mobile.IRegularExpression.class)
			clsName = "RegExp";

		if (clsName != null) {
			switch (platform) {
				case IApplication.ANDROID:
					clsName = clsName + "Android";
					break;
				case IApplication.BLACKBERRY:
					clsName = clsName + "Blackberry";
					break;
				case IApplication.MIDP:
					clsName = clsName + "MIDP";
					break;
				case IApplication.WINDOWS_MOBILE:
					clsName = clsName + "WindowsMobile";
					break;
			}
		}

		if ((pkg == null) || (clsName == null))
			return null;

		try {
			instance = Class.forName(pkg + clsName).newInstance();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			instance = null;
		}
		return instance;
	}

	/**
	 * Loads TextFieldWrapper or ChoiceBoxWrapper from the platform UI package and hands it the
	 * object to wrap. A loaded class that is not an IWrapper fails the cast, is caught, and gives
	 * null.
	 */
	public static Object wrap(int platform, Class cls, Object objToWrap) {
		Object   instance = null;
		String   clsName  = null;
		String   pkg      = getUIPackage(platform);

		if (cls == com.vallaria.mobile.ui.ITextField.class)
			clsName = "TextFieldWrapper";
		else if (cls == com.vallaria.mobile.ui.IChoiceBox.class)
			clsName = "ChoiceBoxWrapper";

		if ((pkg == null) || (clsName == null))
			return null;

		try {
			instance = Class.forName(pkg + clsName).newInstance();
			((IWrapper) instance).setWrappedObject(objToWrap);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			instance = null;
		}
		return instance;
	}

}
