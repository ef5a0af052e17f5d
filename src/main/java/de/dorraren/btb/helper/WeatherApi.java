/*
 * Fetches the current weather for a place from a web weather service and keeps the parsed readings
 * as display strings. A caller starts one query through either requestCurrentWeather overload,
 * from coordinates or from country code, postal code and place name; the call resets all stored
 * values and starts a RequestTask. The task shows a cancelable progress dialog, downloads the XML
 * reply on a background thread and writes each reading back into the owning WeatherApi through its
 * setters. Cloud cover, wind speed, wind direction and the condition code become localized
 * resource strings, while the other readings stay raw text. When the task finishes or is
 * cancelled, setRequestResult clears the busy flag, records the error state and notifies the
 * registered Callbacks listener, after which the getters hold the result; calls made while a
 * request runs are ignored.
 */
package de.dorraren.btb.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.format.Time;

import de.dorraren.btb.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Holds one result set at a time: each accepted request first wipes the previous values, then
 * fills them again as the reply is parsed.
 */
public class WeatherApi {

    /**
     * Inserted as the APPID query parameter of every request, at the position of
     * API_PLACEHOLDER_KEY in both patterns.
     */
    private static final String API_KEY			    = "YOUR_OPENWEATHERMAP_APPID";
    /**
     * Common prefix of both patterns; doInBackground matches this exact prefix when it swaps
     * scheme and host, so the patterns must keep starting with it.
     */
    private static final String API_URL_OWM         = "https://api.openweathermap.org";
    /**
     * Pattern for coordinate requests: the location placeholder becomes "lat=..&lon=..". The fixed
     * parameters request an XML reply, which is the only format doInBackground can parse.
     */
    private static final String API_PATTERN_OWM	    = API_URL_OWM + "/data/2.5/weather?#location#&mode=xml&lang=de&units=metric&APPID=#api-key#";
    /**
     * Pattern for place requests: the zip and location placeholders sit directly next to each
     * other, so a "zip=..." part and an "&q=..." part join into one query string without any extra
     * separator.
     */
    private static final String API_PATTERN_OWM_ZIP = API_URL_OWM + "/data/2.5/weather?#zip##location#&mode=xml&lang=de&units=metric&APPID=#api-key#";
    /**
     * Placeholders are filled with String.replace, which replaces every occurrence, not just the
     * first.
     */
    private static final String API_PLACEHOLDER_ZIP = "#zip#";
    private static final String API_PLACEHOLDER_LOC = "#location#";
    private static final String API_PLACEHOLDER_KEY = "#api-key#";

    /**
     * No-op listener used whenever no real one is registered, so mCallbacks is never null and
     * setRequestResult can call it without a check.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onWheatherRequested(String error) {
        }
    };

    /**
     * Listener told about each finished or cancelled request; setCallbacksListener replaces it.
     */
    private Callbacks   mCallbacks              = sDummyCallbacks;
    /**
     * Passed to every RequestTask, which needs it for the progress dialog and for resource
     * strings.
     */
    private Activity    myActivity              = null;
    /**
     * Busy flag: set when a request is accepted and cleared only in setRequestResult, so both
     * request overloads ignore calls until the running task reports back.
     */
    private boolean     bRequesting             = false;
    /**
     * Error state of the last finished request; cleared again when a new request is accepted.
     */
    private boolean     bError                  = false;
    private String      strError                = "";

    /**
     * Result strings; "" means the reply had no such value or the data was reset.
     */
    private String      mOrt                    = "";
    private String      mCountry                = "";
    private String      mCoordLon               = "";
    private String      mCoordLat               = "";
    private String      mTemperatur             = "";
    private String      mHumidity               = "";
    private String      mClouds                 = "";
    private String      mPrecipitation          = "";
    private String      mWind                   = "";
    private String      mWindDirection          = "";
    private String      mPressureValue          = "";
    private String      mPressureUnit           = "";

    /**
     * Time stamp of the reading; holds DateHelper's undefined markers until a reply with a
     * lastupdate value arrives.
     */
    private Date        mWeatherDate            = null;
    private Time        mWeatherTime            = null;

    /**
     * Starts in the reset state, so every getter returns "" or the undefined markers before the
     * first request.
     */
    public WeatherApi(Activity activity) {
        this.myActivity = activity;
        InitWeatherData();
    }

    /**
     * RequestTask fills these fields through the public setters while parsing; the getters are
     * meant to be read once the listener has been called.
     */
    public String getOrt() {
        return mOrt;
    }

    public void setOrt(String ort) {
        this.mOrt = ort;
    }

    public String getCountry() {
        return mCountry;
    }

    public void setCountry(String country) {
        this.mCountry = country;
    }

    public String getCoordLon() {
        return mCoordLon;
    }

    public void setCoordLon(String coordLon) {
        this.mCoordLon = coordLon;
    }

    public String getCoordLat() {
        return mCoordLat;
    }

    public void setCoordLat(String coordLat) {
        this.mCoordLat = coordLat;
    }

    public String getTemperatur() {
        return mTemperatur;
    }

    public void setTemperatur(String temperatur) {
        this.mTemperatur = temperatur;
    }

    public String getHumidity() {
        return mHumidity;
    }

    public void setHumidity(String humidity) {
        this.mHumidity = humidity;
    }

    public String getClouds() {
        return mClouds;
    }

    public void setClouds(String clouds) {
        this.mClouds = clouds;
    }

    public String getPrecipitation() {
        return mPrecipitation;
    }

    public void setPrecipitation(String precipitation) {
        this.mPrecipitation = precipitation;
    }

    public String getPressureValue() {
        return mPressureValue;
    }

    public void setPressureValue(String pressureValue) {
        this.mPressureValue = pressureValue;
    }

    public String getPressureUnit() {
        return mPressureUnit;
    }

    public void setPressureUnit(String pressureUnit) {
        this.mPressureUnit = pressureUnit;
    }

    public String getWind() {
        return mWind;
    }

    public void setWind(String wind) {
        this.mWind = wind;
    }

    public String getWindDirection() {
        return mWindDirection;
    }

    public void setWindDirection(String windDirection) {
        this.mWindDirection = windDirection;
    }

    /**
     * Resets every reading to "" and the time stamp to DateHelper's undefined markers, so after a
     * failed or cancelled request no values from an earlier one remain visible.
     */
    private void InitWeatherData() {
        mOrt = "";
        mCountry = "";
        mCoordLon = "";
        mCoordLat = "";
        mTemperatur = "";
        mHumidity = "";
        mClouds = "";
        mPrecipitation = "";
        mWind = "";
        mWindDirection = "";
        mPressureValue = "";
        mPressureUnit = "";

        setWeatherDate(DateHelper.getDateUndef());
        setWeatherTime(DateHelper.getTimeUndef());
    }

    /**
     * Builds a coordinate query and starts it in the background; the method returns at once and
     * the result arrives through the listener.
     */
    public void requestCurrentWeather(double dLongitude, double dLatitude) {
        String strLon = "";
        String strLat = "";
        String strKey = "";
        String strURL = "";

        // A second call while a task runs is dropped without any notice to the caller; check
        // isRequesting first if that matters.
        if (!bRequesting) {
            bRequesting = true;
            bError = false;
            strError = "";

            // Wetterdaten initalisieren
            InitWeatherData();

            // Request zusammenstellen
            strLon = NumericHelper.DoubleToString(dLongitude).replace(",", ".");
            // Any comma in the formatted number is replaced with a dot, so a value formatted as
            // "49,01" goes into the query as "49.01".
            strLat = NumericHelper.DoubleToString(dLatitude).replace(",", ".");
            strKey = API_PLACEHOLDER_LOC;
            // With latitude 49.01 and longitude 8.4 the query becomes
            // "...weather?lat=49.01&lon=8.4&mode=xml...".
            strURL = API_PATTERN_OWM.replace(strKey, "lat=" + strLat + "&lon=" + strLon);
            strKey = API_PLACEHOLDER_KEY;
            strURL = strURL.replace(strKey, API_KEY);

            // Request starten
            RequestTask task = new RequestTask(myActivity);
            // The task must know its WeatherApi before execute, because doInBackground stores
            // every parsed value into it.
            task.setWeatherApi(this);
            task.execute(strURL);
        }
    }

    /**
     * Builds a query from postal code and/or place name, each suffixed with a country tag through
     * AppendCountry; strZIP and strOrt must not be null because their length is read directly.
     */
    public void requestCurrentWeather(String strCountryCode, String strZIP, String strOrt) {
        String strKey = "";
        String strURL = "";
        String strValue = "";
        String strHelp = "";

        if (!bRequesting) {
            bRequesting = true;
            bError = false;
            strError = "";

            // Wetterdaten initalisieren
            InitWeatherData();

            // Request zusammenstellen
            strValue = "";
            // A postal code may carry its own country prefix before a hyphen, which then overrides
            // strCountryCode; "A-1010" gives country "A" and postal code "1010".
            if (strZIP.length() > 0) {
                // Laenderkennung vor dem Bindestrich abtrennen
                int iPos = strZIP.indexOf('-');
                // The hyphen must come after at least one character; in "-1010" it sits at index
                // 0, so the whole string is kept as postal code and strCountryCode stays in use.
                if (iPos > 0) {
                    strCountryCode = strZIP.substring(0, iPos);
                    // "D-" has nothing after the hyphen, so the postal code becomes empty and no
                    // zip part is added, though country "D" is still taken over for the place
                    // name.
                    if (strZIP.length() > iPos+1) {
                        strZIP = strZIP.substring(iPos+1);
                    }else{
                        strZIP = "";
                    }
                }
                // Example: postal code "1010" with country "A" gives strValue "zip=1010,at".
                if (strZIP.length() > 0) {
                    strValue = AppendCountry("zip=" + strZIP, strCountryCode);
                }
            }
            strKey = API_PLACEHOLDER_ZIP;
            // Fills the zip slot first; an empty strValue simply removes the placeholder.
            strURL = API_PATTERN_OWM_ZIP.replace(strKey, strValue);
            strKey = API_PLACEHOLDER_KEY;
            strURL = strURL.replace(strKey, API_KEY);

            // strHelp remembers whether a zip part was written, which decides whether the place
            // part needs a leading "&".
            strHelp = strValue;
            strValue = "";
            if (strOrt.length() > 0) {
                if (strHelp.length() > 0) {
                    strValue = "&";
                }
                // With "zip=1010,at" already present and place "Wien", this yields "&q=Wien,at",
                // so the query reads "?zip=1010,at&q=Wien,at&mode=xml...". With neither postal
                // code nor place both slots vanish and the query starts directly with "&mode".
                strValue = AppendCountry(strValue + "q=" + strOrt, strCountryCode);
            }
            strKey = API_PLACEHOLDER_LOC;
            // Only spaces are encoded, as %20; "Bad Ems" becomes "Bad%20Ems", while other
            // characters in the place name are sent unchanged.
            strURL = strURL.replace(strKey, strValue).replace(" ", "%20");

            // Request starten
            RequestTask task = new RequestTask(myActivity);
            task.setWeatherApi(this);
            task.execute(strURL);
        }
    }

    private String AppendCountry(String strValue, String strCountryCode) {
        if (strCountryCode.length() == 0) {
            strCountryCode = "D";
        }
        if (strCountryCode.equalsIgnoreCase("D")) {
            strValue += ",de";
        } else if (strCountryCode.equalsIgnoreCase("A")) {
            strValue += ",at";
        } else if (strCountryCode.equalsIgnoreCase("I")) {
            strValue += ",it";
        } else if (strCountryCode.equalsIgnoreCase("CH")) {
            strValue += ",ch";
        }
        return strValue;
    }

    /**
     * True after the last request failed or was cancelled; only meaningful once isRequesting is
     * false.
     */
    public boolean hasRequestError() {
        return bError;
    }

    /**
     * Message of the last failed request, or "" after a successful one.
     */
    public String getErrorMessage() {
        return strError;
    }

    public boolean isRequesting() {
        return bRequesting;
    }

    /**
     * Finishes a request on the UI thread: the busy flag is cleared before the listener runs, so
     * the listener may start the next request at once without it being dropped.
     */
    private void setRequestResult(String strError, boolean bError) {
        this.bRequesting = false;
        this.bError = bError;
        this.strError = strError;

        // Listener benachrichtigen
        this.mCallbacks.onWheatherRequested(strError);
    }

    /**
     * Accepts any object, typically an Activity, and uses it only if it implements Callbacks; null
     * or anything else restores the no-op listener.
     */
    public void setCallbacksListener(Object activity) {
        if ((activity != null) && (activity instanceof WeatherApi.Callbacks)) {
            this.mCallbacks = (WeatherApi.Callbacks) activity;
        } else {
            mCallbacks = sDummyCallbacks;
        }
    }

    /**
     * Called once per accepted request, with "" after success and the error text otherwise; the
     * text can be null, so hasRequestError is the dependable check.
     */
    public interface Callbacks {
        void onWheatherRequested(String strError);
    }

    public Date getWeatherDate() {
        return mWeatherDate;
    }

    public void setWeatherDate(Date weatherDate) {
        this.mWeatherDate = weatherDate;
    }

    public Time getWeatherTime() {
        return mWeatherTime;
    }

    public void setWeatherTime(Time weatherTime) {
        this.mWeatherTime = weatherTime;
    }

    /**
     * Runs one HTTP request: onPreExecute shows the dialog, doInBackground downloads and parses on
     * a worker thread, then either onPostExecute or onCancelled reports back on the UI thread.
     * Each instance can be executed only once, which is why every request creates a new task.
     */
    public static class RequestTask extends AsyncTask<String, String, String> implements DialogInterface.OnClickListener {
        /**
         * Created in the constructor and shown for the whole download; dismissed by onPostExecute
         * or onCancelled.
         */
        private ProgressDialog  dialogProgress = null;
        private Activity        myActivity = null;
        /**
         * Owner that receives all parsed values; must be set before execute, since doInBackground
         * uses it without a null check.
         */
        public  WeatherApi      weatherApi = null;

        public RequestTask(Activity activity) {
            this.myActivity = activity;
            // The dialog is bound to the given activity, so the task must be created with an
            // activity that can show dialogs.
            dialogProgress = new ProgressDialog(this.myActivity);
        }

        public void setWeatherApi(WeatherApi weatherApi) {
            this.weatherApi = weatherApi;
        }

        public WeatherApi getWeatherApi() {
            return this.weatherApi;
        }

        /**
         * Shows a cancelable progress dialog with a negative button whose click is handled by this
         * task's onClick.
         */
        @Override
        protected void onPreExecute() // wird im UI aufgefuehrt
        {
            Resources res = this.myActivity.getResources();

            // Anzeige des Download Status
            if (res != null) {
                dialogProgress.setMessage(res.getString(R.string.tb_wetter_downloading));
            }
            dialogProgress.setCancelable(true);
            // Passing this as listener links the cancel button to onClick, which cancels the task.
            dialogProgress.setButton(DialogInterface.BUTTON_NEGATIVE, res.getString(R.string.tb_wetter_downloading_cancel), this);
            dialogProgress.show();
        }

        /**
         * Only the negative button cancels; cancel(true) may interrupt the download thread and
         * leads AsyncTask to call onCancelled instead of onPostExecute.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                this.cancel(true);
            }
        }

        /**
         * Downloads the reply for the single URL in params[0] and copies each reading found into
         * weatherApi; returns "" on success or the exception message on failure.
         */
        @Override
        protected String doInBackground(String... params)   // wird im BackgroundThread aufgefuehrt
        {
            // Initialisierung
            @SuppressWarnings("unused")
            int iHTTPResult = 0;
            // Stays "" unless one of the catch blocks fills it; onPostExecute treats "" as
            // success.
            String strError = "";

            try {
                // Request starten; the system property "btb.weather.url" replaces the service's
                // scheme and host, e.g. "http://127.0.0.1:8765".
                String strURL = params[0].replace(API_URL_OWM, System.getProperty("btb.weather.url", API_URL_OWM));
                URL url = new URL(strURL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // For a status the connection treats as an error, getInputStream below throws an
                // IOException, so its message ends up as the request's error text.
                iHTTPResult = urlConnection.getResponseCode();
                InputStream in = urlConnection.getInputStream();

                // Ergebnis parsen (ohne DTDs und externe Entities)
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // If the parser does not know this feature the exception is swallowed and parsing
                // goes on with entity expansion turned off only.
                try {
                    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                    // Feature wird vom Parser nicht unterstuetzt
                }
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                // A reply that is not well-formed XML raises SAXException, which is reported as
                // the request error.
                Document doc = db.parse(in);

                if (doc != null) {
                    // Initialisierung
                    Resources res = this.myActivity.getResources();

                    // Wurzelelement
                    Element rootElement = doc.getDocumentElement();
                    // Each reading below is looked up independently; a missing element just leaves
                    // that field at the reset value.
                    if (rootElement != null) {
                        // Ort
                        Element cityElement = XmlDomHelper.getChildElement(rootElement, "city", false, -1);
                        // The place name comes from the name attribute of city, while the country
                        // comes from the text of its child element, "" if absent.
                        if (cityElement != null) {
                            // Name
                            String strAttributValue = XmlDomHelper.getAttributeValue(cityElement, "name");
                            if (strAttributValue == null) {
                                strAttributValue = "";
                            }
                            this.weatherApi.setOrt(strAttributValue);

                            // Country
                            strAttributValue = XmlDomHelper.getChildElementValueAsText(cityElement, "country", "");
                            this.weatherApi.setCountry(strAttributValue);

                            // Koordinaten
                            Element coordElement = XmlDomHelper.getChildElement(cityElement, "coord", false, -1);
                            // Coordinates are stored as the raw attribute text, "" for a missing
                            // attribute.
                            if (coordElement != null) {
                                // Longitude
                                String strLongitude = XmlDomHelper.getAttributeValue(coordElement, "lon");
                                if (strLongitude == null) {
                                    strLongitude = "";
                                }
                                // Latitude
                                String strLatitude = XmlDomHelper.getAttributeValue(coordElement, "lat");
                                if (strLatitude == null) {
                                    strLatitude = "";
                                }
                                // speichern
                                this.weatherApi.setCoordLon(strLongitude);
                                this.weatherApi.setCoordLat(strLatitude);
                            }
                        }

                        // Datum/Zeit
                        Element lastupdateElement = XmlDomHelper.getChildElement(rootElement, "lastupdate", false, -1);
                        // Both date and time are derived from the same value attribute; without it
                        // the undefined markers from InitWeatherData remain.
                        if (lastupdateElement != null) {
                            // DateTime
                            String strAttributValue = XmlDomHelper.getAttributeValue(lastupdateElement, "value");
                            if (strAttributValue != null) {
                                // The date conversion needs the activity as context, the time
                                // conversion works from the string alone.
                                Date date = DateHelper.DateFromDateTimeString(this.myActivity, strAttributValue);
                                this.weatherApi.setWeatherDate(date);
                                Time time = DateHelper.TimeFromDateTimeString(strAttributValue);
                                this.weatherApi.setWeatherTime(time);
                            }
                        }

                        // Tempeatur
                        Element temperatureElement = XmlDomHelper.getChildElement(rootElement, "temperature", false, -1);
                        // The temperature is cut to its integer part by dropping everything from
                        // the first dot: "12.7" gives "12" and "-3.5" gives "-3", so it truncates
                        // rather than rounds.
                        if (temperatureElement != null) {
                            // Temperatur
                            String strAttributValue = XmlDomHelper.getAttributeValue(temperatureElement, "value");
                            if (strAttributValue != null) {
                                String strValue = strAttributValue;
                                // Komma terminieren
                                int iPos = strValue.indexOf(".");
                                // iPos > 0 keeps a value that starts with a dot, such as ".5",
                                // unchanged.
                                if (iPos > 0) {
                                    strValue = strValue.substring(0, iPos);
                                }
                                // speichern
                                this.weatherApi.setTemperatur(strValue);
                            }
                        }

                        // Luftfeuchtigkeit
                        Element humidityElement = XmlDomHelper.getChildElement(rootElement, "humidity", false, -1);
                        // Humidity is truncated the same way, e.g. "87.6" gives "87".
                        if (humidityElement != null) {
                            // Humidity
                            String strAttributValue = XmlDomHelper.getAttributeValue(humidityElement, "value");
                            if (strAttributValue != null) {
                                String strValue = strAttributValue;
                                // Komma terminieren
                                int iPos = strValue.indexOf(".");
                                if (iPos > 0) {
                                    strValue = strValue.substring(0, iPos);
                                }
                                // speichern
                                this.weatherApi.setHumidity(strValue);
                            }
                        }

                        // Bewoelkung
                        double dHelp = -1;
                        // dHelp is reused later for the wind direction, which resets it to -1
                        // before use.
                        Element cloudsElement = XmlDomHelper.getChildElement(rootElement, "clouds", false, -1);
                        if (cloudsElement != null) {
                            // Clouds
                            String strAttributValue = XmlDomHelper.getAttributeValue(cloudsElement, "value");
                            if (strAttributValue != null) {
                                dHelp = -1;
                                if (strAttributValue != null) {
                                    // An unparsable value yields -1, which fails the check below,
                                    // so clouds stay "".
                                    dHelp = NumericHelper.DoubleFromString(strAttributValue, -1);
                                }
                                // speichern
                                if (dHelp >= 0) {
                                    strAttributValue = "";
                                    if ((dHelp >= 0) && (dHelp <= 0.01)) {
                                        // wolkenlos
                                        strAttributValue = res.getString(R.string.tb_wetter_sonne_wolken_wolkenlos);
                                    } else if (dHelp <= 12.5) {
                                        // sonnig
                                        strAttributValue = res.getString(R.string.tb_wetter_sonne_wolken_sonnig);
                                    } else if (dHelp <= 25.0) {
                                        // heiter
                                        strAttributValue = res.getString(R.string.tb_wetter_sonne_wolken_heiter);
                                    } else if (dHelp <= 37.5) {
                                        // leicht bewoelkt
                                        strAttributValue = res.getString(R.string.tb_wetter_sonne_wolken_leicht_bewoelkt);
                                    } else if (dHelp <= 50.0) {
                                        // wolkig
                                        strAttributValue = res.getString(R.string.tb_wetter_sonne_wolken_wolkig);
                                    } else if (dHelp <= 62.5) {
                                        // bewoelkt
                                        strAttributValue = res.getString(R.string.tb_wetter_sonne_wolken_bewoelkt);
                                    } else if (dHelp <= 75.0) {
                                        // stark bewoelkt
                                        strAttributValue = res.getString(R.string.tb_wetter_sonne_wolken_stark_bewoelkt);
                                    } else if (dHelp <= 87.5) {
                                        // fast bedeckt
                                        strAttributValue = res.getString(R.string.tb_wetter_sonne_wolken_fast_bedeckt);
                                    } else if (dHelp <= 100.0) {
                                        // bedeckt
                                        strAttributValue = res.getString(R.string.tb_wetter_sonne_wolken_bedeckt);
                                    }
                                    this.weatherApi.setClouds(strAttributValue);
                                }
                            }
                        }

                        // Niederschlag
                        int iHelp = -1;
                        // The precipitation field is preset to the dry label, so a missing weather
                        // element, a missing or unparsable number attribute, a code of 0 or below,
                        // or any code not listed keeps it.
                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_niederschlag_niederschlagsfrei));
                        Element weatherElement = XmlDomHelper.getChildElement(rootElement, "weather", false, -1);
                        if (weatherElement != null) {
                            // Wetterbedingungen Code bestimmen
                            String strAttributValue = XmlDomHelper.getAttributeValue(weatherElement, "number");
                            // The number attribute is the service's condition code; each listed
                            // code selects its own resource string of the same number, and the
                            // order of the branches does not matter since each compares for
                            // equality.
                            if (strAttributValue != null) {
                                // Attribut konvertieren
                                iHelp = NumericHelper.IntFromString(strAttributValue, -1);
                                // speichern
                                if (iHelp > 0) {
                                    // Wetterbedingungen
                                    if (iHelp == 200) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_200));
                                    } else if (iHelp == 201) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_201));
                                    } else if (iHelp == 202) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_202));
                                    } else if (iHelp == 210) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_210));
                                    } else if (iHelp == 211) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_211));
                                    } else if (iHelp == 212) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_212));
                                    } else if (iHelp == 221) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_221));
                                    } else if (iHelp == 230) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_230));
                                    } else if (iHelp == 231) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_231));
                                    } else if (iHelp == 232) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_232));
                                    } else if (iHelp == 300) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_300));
                                    } else if (iHelp == 310) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_310));
                                    } else if (iHelp == 301) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_301));
                                    } else if (iHelp == 311) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_311));
                                    } else if (iHelp == 302) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_302));
                                    } else if (iHelp == 312) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_312));
                                    } else if (iHelp == 313) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_313));
                                    } else if (iHelp == 314) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_314));
                                    } else if (iHelp == 321) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_321));
                                    } else if (iHelp == 500) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_500));
                                    } else if (iHelp == 501) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_501));
                                    } else if (iHelp == 502) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_502));
                                    } else if (iHelp == 503) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_503));
                                    } else if (iHelp == 504) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_504));
                                    } else if (iHelp == 511) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_511));
                                    } else if (iHelp == 520) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_520));
                                    } else if (iHelp == 521) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_521));
                                    } else if (iHelp == 531) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_531));
                                    } else if (iHelp == 522) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_522));
                                    } else if (iHelp == 600) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_600));
                                    } else if (iHelp == 601) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_601));
                                    } else if (iHelp == 602) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_602));
                                    } else if (iHelp == 615) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_615));
                                    } else if (iHelp == 616) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_616));
                                    } else if (iHelp == 620) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_620));
                                    } else if (iHelp == 621) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_621));
                                    } else if (iHelp == 622) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_622));
                                    } else if (iHelp == 611) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_611));
                                    } else if (iHelp == 612) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_612));
                                    } else if (iHelp == 701) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_701));
                                    } else if (iHelp == 711) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_711));
                                    } else if (iHelp == 721) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_721));
                                    } else if (iHelp == 731) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_731));
                                    } else if (iHelp == 741) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_741));
                                    } else if (iHelp == 751) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_751));
                                    } else if (iHelp == 761) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_761));
                                    } else if (iHelp == 762) {
                                        this.weatherApi.setPrecipitation(res.getString(R.string.tb_wetter_condition_code_762));
                                    }
                                }
                            }
                        }

                        // Wind
                        Element windElement = XmlDomHelper.getChildElement(rootElement, "wind", false, -1);
                        if (windElement != null) {
                            // Speed
                            Element speedElement = XmlDomHelper.getChildElement(windElement, "speed", false, -1);
                            // The wind speed is graded into thirteen steps with half-open ranges,
                            // lower bound inclusive, upper bound exclusive, matching the Beaufort
                            // scale; e.g. 5.0 lies in [3.4, 5.5) and 5.5 already falls into the
                            // next step.
                            if (speedElement != null) {
                                // Speed-Attribute
                                String strAttributValue = XmlDomHelper.getAttributeValue(speedElement, "value");
                                // Umrechnen nach BF
                                double dSpeed = -1;
                                if (strAttributValue != null) {
                                    // An unparsable speed gives -1 and leaves the wind field at
                                    // "".
                                    dSpeed = NumericHelper.DoubleFromString(strAttributValue, -1);
                                }
                                // speichern
                                if (dSpeed >= 0) {
                                    strAttributValue = "";
                                    if (((0.0 <= dSpeed) && (dSpeed < 0.3))) {
                                        strAttributValue = res.getString(R.string.tb_wetter_wind_windstill);
                                    } else if (((0.3 <= dSpeed) && (dSpeed < 1.6))) {
                                        strAttributValue = res.getString(R.string.tb_wetter_wind_leiser_zug);
                                    } else if (((1.6 <= dSpeed) && (dSpeed < 3.4))) {
                                        strAttributValue = res.getString(R.string.tb_wetter_wind_leichte_brise);
                                    } else if (((3.4 <= dSpeed) && (dSpeed < 5.5))) {
                                        strAttributValue = res.getString(R.string.tb_wetter_wind_schwacher_wind);
                                    } else if (((5.5 <= dSpeed) && (dSpeed < 8.)) ) {
                                        strAttributValue = res.getString(R.string.tb_wetter_wind_maessiger_wind);
                                    } else if (((8. <= dSpeed) && (dSpeed < 10.8))) {
                                        strAttributValue = res.getString(R.string.tb_wetter_wind_frischer_wind);
                                    } else if (((10.8 <= dSpeed) && (dSpeed < 13.9))) {
                                        strAttributValue = res.getString(R.string.tb_wetter_wind_starker_wind);
                                    } else if (((13.9 <= dSpeed) && (dSpeed < 17.2))) {
                                        strAttributValue = res.getString(R.string.tb_wetter_wind_steifer_wind);
                                    } else if (((17.2 <= dSpeed) && (dSpeed < 20.8))) {
                                        strAttributValue = res.getString(R.string.tb_wetter_wind_stuermischer_wind);
                                    } else if (((20.8 <= dSpeed) && (dSpeed < 24.5))) {
                                        strAttributValue = res.getString(R.string.tb_wetter_wind_sturm);
                                    } else if (((24.5 <= dSpeed) && (dSpeed < 28.5))) {
                                        strAttributValue = res.getString(R.string.tb_wetter_wind_schwerer_sturm);
                                    } else if (((28.5 <= dSpeed) && (dSpeed < 32.7))) {
                                        strAttributValue = res.getString(R.string.tb_wetter_wind_orkanartiger_sturm);
                                    } else if (((32.7 <= dSpeed))) {
                                        strAttributValue = res.getString(R.string.tb_wetter_wind_orkan);
                                    }
                                    // speichern
                                    this.weatherApi.setWind(strAttributValue);
                                }
                            }

                            // Direction
                            Element directionElement = XmlDomHelper.getChildElement(windElement, "direction", false, -1);
                            // The direction in degrees is split into sixteen compass sectors of
                            // 22.5 degrees each, centred on the compass points; e.g. 200 lies in
                            // [191.25, 213.75) and gets the south-southwest label.
                            if (directionElement != null) {
                                // Direction-Attribute
                                String strAttributValue = XmlDomHelper.getAttributeValue(directionElement, "value");
                                dHelp = -1;
                                if (strAttributValue != null) {
                                    dHelp = NumericHelper.DoubleFromString(strAttributValue, -1);
                                }
                                // speichern
                                if (dHelp >= 0) {
                                    strAttributValue = "";
                                    // North covers both ends of the circle, below 11.25 and from
                                    // 348.75 up to 360 inclusive; a value above 360 matches no
                                    // branch and stores "".
                                    if (((0.0 <= dHelp) && (dHelp < 11.25)) || ((348.75 <= dHelp) && (dHelp <= 360))) {
                                        strAttributValue = res.getString(R.string.tb_wetter_wind_richtung_n);
                                    } else if (((11.25 <= dHelp) && (dHelp < 33.75))) {
                                        strAttributValue = res.getString(R.string.tb_wetter_wind_richtung_nno);
                                    } else if (((33.75 <= dHelp) && (dHelp < 56.25))) {
                                        strAttributValue = res.getString(R.string.tb_wetter_wind_richtung_no);
                                    } else if (((56.25 <= dHelp) && (dHelp < 78.75))) {
                                        strAttributValue = res.getString(R.string.tb_wetter_wind_richtung_ono);
                                    } else if (((78.75 <= dHelp) && (dHelp < 101.25))) {
                                        strAttributValue = res.getString(R.string.tb_wetter_wind_richtung_o);
                                    } else if (((101.25 <= dHelp) && (dHelp < 123.75))) {
                                        strAttributValue = res.getString(R.string.tb_wetter_wind_richtung_oso);
                                    } else if (((123.75 <= dHelp) && (dHelp < 146.25))) {
                                        strAttributValue = res.getString(R.string.tb_wetter_wind_richtung_so);
                                    } else if (((146.25 <= dHelp) && (dHelp < 168.75))) {
                                        strAttributValue = res.getString(R.string.tb_wetter_wind_richtung_sso);
                                    } else if (((168.75 <= dHelp) && (dHelp < 191.25))) {
                                        strAttributValue = res.getString(R.string.tb_wetter_wind_richtung_s);
                                    } else if (((191.25 <= dHelp) && (dHelp < 213.75))) {
                                        strAttributValue = res.getString(R.string.tb_wetter_wind_richtung_ssw);
                                    } else if (((213.75 <= dHelp) && (dHelp < 236.25))) {
                                        strAttributValue = res.getString(R.string.tb_wetter_wind_richtung_sw);
                                    } else if (((236.25 <= dHelp) && (dHelp < 258.75))) {
                                        strAttributValue = res.getString(R.string.tb_wetter_wind_richtung_wsw);
                                    } else if (((258.75 <= dHelp) && (dHelp < 281.25))) {
                                        strAttributValue = res.getString(R.string.tb_wetter_wind_richtung_w);
                                    } else if (((281.25 <= dHelp) && (dHelp < 303.75))) {
                                        strAttributValue = res.getString(R.string.tb_wetter_wind_richtung_wnw);
                                    } else if (((303.75 <= dHelp) && (dHelp < 326.25))) {
                                        strAttributValue = res.getString(R.string.tb_wetter_wind_richtung_nw);
                                    } else if (((326.25 <= dHelp) && (dHelp < 348.75))) {
                                        strAttributValue = res.getString(R.string.tb_wetter_wind_richtung_nwn);
                                    }
                                    // speichern
                                    this.weatherApi.setWindDirection(strAttributValue);
                                }
                            }
                        }

                        // Luftdruck
                        Element pressureElement = XmlDomHelper.getChildElement(rootElement, "pressure", false, -1);
                        // Pressure value and unit are stored as raw attribute text, each "" if
                        // missing, with no conversion.
                        if (pressureElement != null) {
                            // Value
                            String strAttributValue = XmlDomHelper.getAttributeValue(pressureElement, "value");
                            if (strAttributValue == null) {
                                strAttributValue = "";
                            }
                            // Unit
                            String strAttributUnit = XmlDomHelper.getAttributeValue(pressureElement, "unit");
                            if (strAttributUnit == null) {
                                strAttributUnit = "";
                            }
                            // speichern
                            this.weatherApi.setPressureValue(strAttributValue);
                            this.weatherApi.setPressureUnit(strAttributUnit);
                        }
                    }
                }

                // Reached only after the whole reply has been parsed and stored.
                urlConnection.disconnect();
            } catch (MalformedURLException e) {
                // The four catch blocks differ only in the exception type; each turns the
                // exception's localized message into the result, and that message may be null.
                strError = e.getLocalizedMessage();
                e.printStackTrace();
            } catch (IOException e) {
                strError = e.getLocalizedMessage();
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                strError = e.getLocalizedMessage();
                e.printStackTrace();
            } catch (SAXException e) {
                strError = e.getLocalizedMessage();
                e.printStackTrace();
            }

            // The result goes to onPostExecute unless the task was cancelled meanwhile.
            return strError;
        }

        @Override
        protected void onCancelled() {
            // The worker may already have stored some readings before the cancel, so the data is
            // reset before the listener hears of the cancelled request, which always counts as an
            // error.
            if (this.weatherApi != null) {
                this.weatherApi.InitWeatherData();
                this.weatherApi.setRequestResult("Request cancelled", true);
            }

            // The dialog is dismissed here because onPostExecute does not run for a cancelled
            // task.
            if (dialogProgress.isShowing()) {
                dialogProgress.dismiss();
            }
        }

        @Override
        protected void onPostExecute(String result) // wird im UI aufgefuehrt
        {
            super.onPostExecute(result);

            // The isCancelled check keeps a cancelled task from reporting twice, since onCancelled
            // has already notified the listener.
            if (!this.isCancelled()) {
                if (this.weatherApi != null) {
                    // An empty result means success; a non-empty or null result marks an error, so
                    // an exception without a message still reports a failure.
                    this.weatherApi.setRequestResult(result, ((result == null) || (result.length() > 0)));
                }
                // Anzeige des Download Status
                if (dialogProgress.isShowing()) {
                    dialogProgress.dismiss();
                }
            }
        }
    }
}
