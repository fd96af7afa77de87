package com.vallaria.mobile;

public class Factory {

	private static final String basePackage = "com.vallaria.mobile.";

	private Factory() {
	}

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

	public static Class getClassForState(int platform, int stateID) {
		String clsName = null, pkg = null;

		pkg = getUIPackage(platform);
		switch (stateID) {
			case 28:
				clsName = "AcceptRejectJobsUI";
				break;

			case 29:
				clsName = "ChooseRejectJobsUI";
				break;

			case 30:
				clsName = "AddStopsUI";
				break;

			case 19:
				clsName = "PodUI";
				break;

			case 21:
				clsName = "CodUI";
				break;

			case 20:
				clsName = "LateReasonUI";
				break;

			case 0:
				clsName = "Boolean";
				pkg     = "java.lang.";
				break;

			case 4:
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

			case 7:
				clsName = "CreateManifestUI";
				break;

			case 25:
				clsName = "CreateEventUI";
				break;

			case 26:
				clsName = "SelfAssignUI";
				break;

			case 31:
				clsName = "MessageSendUI";
				break;

			case 27:
				clsName = "GpsInfoUI";
				break;

			case 32:
				clsName = "WebUI";
				break;

			case 9:
				clsName = "ArriveLocationUI";
				break;

			case 10:
				clsName = "DepartLocationUI";
				break;

			case 13:
				clsName = "StopDetailUI";
				break;

			case 11:
				clsName = "StopListUI";
				break;

			case 12:
				clsName = "StopDetailListUI";
				break;

			case 18:
				clsName = "ChooseStopCompleteUI";
				break;

			case 14:
				clsName = "ScanOnOffUI";
				break;

			case 3:
				clsName = "HttpUI";
				break;

			case 24:
				clsName = "MessageDetailUI";
				break;

			case 23:
				clsName = "MessageListUI";
				break;

			case 1:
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

			case 15:
				clsName = "AddPieceUI";
				break;

			case 17:
				clsName = "PieceDetailUI";
				break;

			case 16:
				clsName = "PieceListUI";
				break;

			case 22:
				clsName = "SignatureCaptureUI";
				break;

			case 2:
				clsName = "LoginUI";
				break;

			case 5:
				clsName = "MenuUI";
				break;

			case 8:
				clsName = "CloseManifestUI";
				break;

			case 6:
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
