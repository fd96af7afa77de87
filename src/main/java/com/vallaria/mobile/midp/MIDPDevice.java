/*
 * Supplies the MIDP side of the device interface: identity strings read from system properties,
 * HTTP POST transport, a GPS object when the location API is present, a barcode reader chosen at
 * run time, and alert sounds. The constructor fills IMEI, IMSI and MSISDN through a prefix search
 * whose first hit also records the matching prefix and may set manufacturer, model and revision.
 * Model and revision then fall back to plain properties only if they are still empty. The barcode
 * reader is created lazily and cached, so getBarcodeReader and hasBarcodeReader share one
 * instance.
 */
package com.vallaria.mobile.midp;

import com.vallaria.mobile.BarcodeReaderDummy;
import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IBarcodeReader;
import com.vallaria.mobile.IDevice;
import com.vallaria.mobile.IGPS;
import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.HttpResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MIDPDevice implements IDevice {

	private IApplication app;
	protected String manufacturer = "";
	protected String model = "";
	protected String revision = "";
	protected String IMEI = "";
	protected String IMSI = "";
	protected String MSISDN = "";
	/**
	 * Index in the prefix table of the first prefix that yielded a value; -1 until a prefixed
	 * lookup succeeds, after which it never changes and is tried first.
	 */
	private int likelyPrefixIndex = -1;
	private IBarcodeReader barcodeReader;

	MIDPDevice(IApplication app) {
		this.app = app;

		// These lookups run first, so the earliest hit fixes likelyPrefixIndex and the
		// manufacturer, and the later lookups check that prefix before scanning.
		IMEI = getDeviceProperty("IMEI", true);
		IMSI = getDeviceProperty("IMSI", true);
		MSISDN = getDeviceProperty("MSISDN", true);

		if (EcUtil.isNullEmpty(model))
			model = getDeviceProperty("device.model", false);

		if (EcUtil.isNullEmpty(revision))
			revision = getDeviceProperty("device.software.version", false);
	}

	public String getDataDir() {
		return null;
	}

	public String getFilePath(String fileName) {
		return null;
	}

	public String getIMEI() {
		return IMEI;
	}

	public String getIMSI() {
		return IMSI;
	}

	public String getMSISDN() {
		return MSISDN;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getModel() {
		return model;
	}

	public String getRevision() {
		return revision;
	}

	/**
	 * Returns the property value, or an empty string when key is null or nothing is found. Without
	 * the prefix search it reads the bare key only. With it, each prefix is joined to the
	 * upper-case key and then to the lower-case key: key "IMEI" with prefix "phone." tries
	 * "phone.IMEI", then "phone.imei".
	 */
	private String getDeviceProperty(String key, boolean bSearchPrefixes) {
		if (key != null) {
			String value = null;
			final String[] props = new String[] { "", "com.motorola.", "com.mot.", "com.samsung.", "com.nokia.mid.", "com.siemens.", "com.sonyericsson.", "sprint.device.", "phone.", "device." };
			if (!bSearchPrefixes) {
				value = System.getProperty(key);
			} else {
				String search_ucase = key.toUpperCase();
				String search_lcase = key.toLowerCase();

				if (0 <= likelyPrefixIndex && likelyPrefixIndex < props.length) // Look where we expect it.
				{
					value = System.getProperty(props[likelyPrefixIndex] + search_ucase);
					if (value == null)
						value = System.getProperty(props[likelyPrefixIndex] + search_lcase);
				}

				// Stops at the first non-null value and does not run when the likely prefix
				// already answered; otherwise it rescans every prefix, that one included.
				for (int i = 0; i < props.length && value == null; i++) // Fish around in case it's elsewhere.
				{
					value = System.getProperty(props[i] + search_ucase);
					if (value == null)
						value = System.getProperty(props[i] + search_lcase);
					if (value != null && likelyPrefixIndex < 0) // Remember for next time :-)
					{
						likelyPrefixIndex = i;

						// Only the first successful prefix decides the manufacturer. The nested
						// lookups pass false, so they read bare properties and do not re-enter the
						// search.
						if (props[i].length() == 0)
							manufacturer = "Motorola?"; // Don't know for sure for certain!
						else if (props[i].startsWith("com.motorola.") || props[i].startsWith("com.mot."))
						{
							manufacturer = "Motorola";
							model = getDeviceProperty("device.model", false);
							revision = getDeviceProperty("device.software.version", false);
						} else if (props[i].startsWith("com.samsung."))
							manufacturer = "Samsung";
						else if (props[i].startsWith("com.nokia."))
							manufacturer = "Nokia";
						else if (props[i].startsWith("com.siemens."))
							manufacturer = "Siemens";
						else if (props[i].startsWith("com.sonyericsson."))
							manufacturer = "SonyEricsson";
						else if (props[i].startsWith("sprint.device."))	// Real brand name needs to be found elsewhere.
						{
							// For this prefix, manufacturer, model and revision all come from
							// properties under the same prefix; each becomes empty if absent.
							manufacturer = getDeviceProperty(props[i] + "manufacturer", false);
							model = getDeviceProperty(props[i] + "model", false);
							revision = getDeviceProperty(props[i] + "firmware.version", false);
						}
					}
				}
			}
			return value != null ? value : "";
		} else
			return "";
	}

	/**
	 * Delegates to the two-argument form.
	 */
	public HttpResult sendHttp(String url, String data, String action) throws Exception {
		return sendHttp(url, data);
	}

	/**
	 * Posts data form-encoded and returns the status, message and rounded duration, plus the whole
	 * body on HTTP 200 only. Exceptions during the exchange are caught, their text is stored in
	 * appData.sendHttpException (cleared first), and the partly filled result is still returned.
	 */
	public HttpResult sendHttp(String url, String data) throws Exception {
		ApplicationData appData = app.getData();
		HttpConnection con = null;
		HttpResult result = new HttpResult();
		OutputStream ostrm = null;
		InputStream istrm = null;
		String userAgent = new StringBuffer("e-Courier ecMobile[").append(appData.getPlatformName()).append("]/").append(ApplicationData.getVersion()).toString();

		appData.sendHttpException = "";
		try {
			con = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
			con.setRequestMethod(HttpConnection.POST);
			con.setRequestProperty("User-Agent", userAgent);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.setRequestProperty("Connection", "close");
			byte[] rawdata = data.getBytes(); // Assumes ASCII characters only
			con.setRequestProperty("Content-Length", Integer.toString(rawdata.length));
			System.out.println(new StringBuffer("data.length=").append(Integer.toString(rawdata.length)).append(", Content-Length=").append(con.getRequestProperty("Content-Length")).toString());
			// Timing covers sending the body and waiting for the status line, not reading the
			// response body.
			long tStart = System.currentTimeMillis();
			ostrm = con.openOutputStream();
			ostrm.write(rawdata);
			ostrm.flush();
			result.statusCode = con.getResponseCode();
			long tDelta = System.currentTimeMillis() - tStart;
			// Rounds milliseconds half up to whole seconds: 1499 ms gives 1 + 0 = 1, 1500 ms gives
			// 1 + 1 = 2.
			result.sessionDuration = (int) (tDelta / 1000 + ((tDelta % 1000) < 500 ? 0 : 1));
			result.statusMessage = con.getResponseMessage();
			System.out.println(new StringBuffer("sendHttp(): HTTP status: ").append(result.statusCode).append(" ").append(result.statusMessage).append(", duration=").append(String.valueOf(((float) tDelta) / 1000)).append(" seconds").toString());
			if (result.statusCode == HttpConnection.HTTP_OK) {
				int length = (int) con.getLength();	// If Content-Length not provided, getLength() returns -1.
				istrm = con.openInputStream();
				length = -1; // The reported length is not used; the response is read to the end of the stream.
				if (length != -1) {
					byte[] responseData = new byte[length];
					istrm.read(responseData);
					result.response = new String(responseData);
				} else {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					int c;
					while ((c = istrm.read()) != -1) {
						bos.write(c);
					}
					result.response = new String(bos.toByteArray());
					bos.close();
				}
			} else
				System.out.println(new StringBuffer("sendHttp(): Error: ").append(result.statusCode).append(" ").append(result.statusMessage).toString());
		} catch (Exception ex) {
			appData.sendHttpException = ex.toString();
		} finally {
			// Exceptions thrown by these closes are not caught here and leave sendHttp to the
			// caller.
			if (istrm != null)
				istrm.close();
			if (ostrm != null)
				ostrm.close();
			if (con != null)
				con.close();
		}
		return result;
	}

	/**
	 * True only when microedition.location.version is set and parses as a number.
	 */
	public boolean hasGPS() {
		boolean ret = false;
		String version = System.getProperty("microedition.location.version");
		if (version != null) {
			try {
				Float.parseFloat(version);
				ret = true;
			} catch (NumberFormatException ex) {
			}
		}
		return ret;
	}

	public IGPS getGPS() {
		IGPS gps = null;
		if (hasGPS())
			gps = new GPS_JSR179(app);

		System.out.println(new StringBuffer("GPS=").append(gps).toString());
		return gps;
	}

	/**
	 * Loads each listed class by reflection and keeps the first one whose isAttached() is true. A
	 * class that fails to load, instantiate or cast is skipped. If none qualifies, a dummy is
	 * stored, so barcodeReader is never null afterwards.
	 */
	public void createBarcodeReader() {
		final String[] readerClasses = new String[] { "com.vallaria.mobile.midp.BarcodeReaderDorretix", "com.vallaria.mobile.midp.BarcodeReaderZenrirex" };

		barcodeReader = null;
		for (int i = 0; i < readerClasses.length; i++) {
			try {
				// A candidate must also extend BarcodeReaderBase, or the cast below throws and it
				// is skipped.
				IBarcodeReader ibr = (IBarcodeReader) Class.forName(readerClasses[i]).newInstance();
				if (ibr != null) {
					((BarcodeReaderBase) ibr).setApp(app);
					if (ibr.isAttached()) {
						barcodeReader = ibr;
						break;
					}
				}
			} catch (Exception ex) {
			}
		}

		if (barcodeReader == null)
			barcodeReader = new BarcodeReaderDummy();
		System.out.println(new StringBuffer("Device.createBarcodeReader(): barcodeReader=").append(barcodeReader).toString());
	}

	/**
	 * True only when a real reader was found rather than the dummy fallback.
	 */
	public boolean hasBarcodeReader() {
		boolean ret = false;
		if (barcodeReader == null)
			createBarcodeReader();
		if (barcodeReader != null)
			ret = !(barcodeReader instanceof BarcodeReaderDummy);
		System.out.println(new StringBuffer("Device.hasBarcodeReader()=").append(ret).toString());
		return ret;
	}

	public IBarcodeReader getBarcodeReader() {
		if (barcodeReader == null)
			createBarcodeReader();
		return barcodeReader;
	}

	/**
	 * Alert types without a matching AlertType play nothing.
	 */
	public void playSound(String source, int type) {
		AlertType at = null;
		switch (type) {
		case ApplicationData.ALERT_INFO:
			at = AlertType.INFO;
			break;
		case ApplicationData.ALERT_CONFIRMATION:
			at = AlertType.CONFIRMATION;
			break;
		case ApplicationData.ALERT_WARNING:
			at = AlertType.WARNING;
			break;
		case ApplicationData.ALERT_ERROR:
			at = AlertType.ERROR;
			break;
		case ApplicationData.ALERT_ALARM:
			at = AlertType.ALARM;
			break;
		default:
			break;
		}
		if (at != null) {
			// The application object must be a MIDlet to obtain its display.
			Display display = Display.getDisplay((MIDlet)app);
			at.playSound(display);
		}
	}
}
