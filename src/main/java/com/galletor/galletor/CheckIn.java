/*
 * Chooses which check-in page the player shows from a calendar of class appointments, drives the
 * check-in status LEDs on three kinds of hardware, and checks scanned NFC card ids against a
 * remote service. TemplatesLoader fetches a template XML, or falls back to the saved copy.
 * ProcessCheckinTemplatesFile merges that XML into the presentation's templates and check-in
 * pages, takes the calendar URL, NFC URL and default time windows from it, and then starts the two
 * calendar timers. LoadCalendar fills CheckinAppointmentList from the calendar XML, and
 * ProcessAppointmentList scans that list to pick a page. All state lives in the shared objects
 * returned by Presentation.get() and Player.get(), where CurrentCheckinStatus is the page state
 * that ProcessAppointmentList and CheckNfcId both read and write.
 */
package com.galletor.galletor;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import android_serialport_api.LampsUtil;
import android_serialport_api.SerialPort;
import android_serialport_api.UartSend;

import com.galletor.galletor.models.GlobalVars;
import com.galletor.galletor.models.Page;
import com.galletor.galletor.models.Player;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Static entry points and nested tasks that hold no state of their own and work only through the
 * objects returned by Presentation.get() and Player.get().
 */
public class CheckIn {

    /**
     * Walks the appointment list in order and makes at most one page change per call, measuring
     * each appointment's start against the current time in seconds. An appointment can fall in one
     * of four bands: inside the check-in window, past that window while still running, within the
     * next-session lead time, or none of these. The chosen page is applied only when it differs
     * from CurrentCheckinStatus, so repeated calls with an unchanged calendar leave the screen
     * alone.
     */
    public static void ProcessAppointmentList(final Context context) {
        // Becomes true as soon as any appointment with a future end time is seen, whatever band it
        // falls in; if it stays false, the institutional page is forced after the loop.
        boolean found = false;
        // Records that this pass switched to during-session, so a later next-session entry in the
        // same pass keeps the LED red instead of turning it off.
        boolean duringsession = false;
        // Empty means no switch is needed. Later entries can overwrite an earlier choice, so the
        // last matching appointment decides, unless a check-in match breaks out of the loop.
        String pagetoshow = "";

        // Taken once so that every appointment in this pass is compared against the same instant.
        Date date = new Date();

        // Check if list is not null
        if (Presentation.get().CheckinAppointmentList != null && Presentation.get().CheckinAppointmentList.size() > 0) {

            // run the full list
            for (int x = 0; x < Presentation.get().CheckinAppointmentList.size(); x++) {

                // Appointments whose end time could not be parsed are skipped and do not count as
                // found.
                if (Presentation.get().CheckinAppointmentList.get(x).EndTime != null) {

                    // if the endtime > now
                    if (Presentation.get().CheckinAppointmentList.get(x).EndTime.getTime() > date.getTime()) {

                        // An unfinished appointment without a start time matches no band, but it
                        // still marks found below, which stops the institutional fallback from
                        // firing.
                        if (Presentation.get().CheckinAppointmentList.get(x).StartTime != null) {

                            // check if the appointment is ready to be checked in
                            // seconds until appointment starts...
                            long diff = (Presentation.get().CheckinAppointmentList.get(x).StartTime.getTime() - date.getTime()) / 1000;
                            // diff is the number of seconds until the start and turns negative
                            // once the appointment has started. With ShowCheckInPageBeforeStart
                            // 600 and ShowCheckInPageAfterStart 300, the window is -300 < diff <
                            // 600. A start 300 s away gives diff 300 and selects check-in, while a
                            // start 400 s ago gives -400 and falls through. Appointments with
                            // HasCheckin false never enter this branch.
                            if (diff > -Presentation.get().CheckinAppointmentList.get(x).ShowCheckInPageAfterStart && diff < Presentation.get().CheckinAppointmentList.get(x).ShowCheckInPageBeforeStart && Presentation.get().CheckinAppointmentList.get(x).HasCheckin) {

                                // Clears both LEDs while the check-in window is open, so the green
                                // or red result set by CheckNfcId is switched off on the next
                                // pass.
                                ShowStatus("");

                                // This is also true while the status is check-in-yes or
                                // check-in-no after a card read, so the next pass inside the
                                // window switches the screen back to the plain check-in page.
                                if (!Presentation.get().CurrentCheckinStatus.equals("check-in")) {
                                    // current appt now is check in appt
                                    Presentation.get().CurrentClassAppointment = Presentation.get().CheckinAppointmentList.get(x);
                                    pagetoshow = "check-in";
                                }
                                found = true;
                                // A check-in match ends the scan, so it wins over any later
                                // appointment.
                                break;

                            } else

                            // check if we should display the during planned session page
                            if (diff < -(Presentation.get().CheckinAppointmentList.get(x).HasCheckin ? Presentation.get().CheckinAppointmentList.get(x).ShowCheckInPageAfterStart : 0) && Presentation.get().CheckinAppointmentList.get(x).EndTime.getTime() > date.getTime()
                                    && (Presentation.get().CheckinAppointmentList.get(x).SessionType.isEmpty() || Presentation.get().CheckinAppointmentList.get(x).SessionType.equals("class"))) {

                                // if a session happens, we need to check if the page to be
                                // displayed is not already on
                                if (!Presentation.get().CurrentCheckinStatus.equals("during-session")) {
                                    // Reached when the start lies more than
                                    // ShowCheckInPageAfterStart seconds in the past (or at all in
                                    // the past when HasCheckin is false) and the session type is
                                    // empty or class. With the 300 s window above, diff -400 lands
                                    // here. The red LED is set only on the switch, not on every
                                    // pass.
                                    ShowStatus("false");
                                    // current appt now the running appt
                                    Presentation.get().CurrentClassAppointment = Presentation.get().CheckinAppointmentList.get(x);
                                    pagetoshow = "during-session";
                                    duringsession = true;
                                }
                                // There is no break here, so a later appointment can still replace
                                // the choice with next-session or institutional.
                                found = true;
                            } else

                            // next session appointment page check
                            if (diff < Presentation.get().CheckinAppointmentList.get(x).ShowNextSessionPage
                                    && (Presentation.get().CheckinAppointmentList.get(x).SessionType.isEmpty() || Presentation.get().CheckinAppointmentList.get(x).SessionType.equals("class"))) {

                                // keep the red status while a session is running
                                if (duringsession) {
                                    // duringsession is true only when this same pass switched to
                                    // during-session. If that page was already showing, it stays
                                    // false and the LEDs are turned off here.
                                    ShowStatus("false");
                                } else {
                                    ShowStatus("");
                                }
                                // With ShowNextSessionPage 3600, a class appointment starting
                                // within the next hour lands here if it missed the check-in band.
                                // This includes appointments with HasCheckin false whose start is
                                // still ahead.
                                if (!Presentation.get().CurrentCheckinStatus.equals("next-session")) {
                                    // current appt now the next appt
                                    Presentation.get().CurrentClassAppointment = Presentation.get().CheckinAppointmentList.get(x);
                                    pagetoshow = "next-session";
                                }
                            } else if (x == 0) {
                                // Only the first list entry can reset the choice to institutional,
                                // when it is in no band; later out-of-band entries leave the
                                // choice untouched.
                                ShowStatus("");
                                if (!Presentation.get().CurrentCheckinStatus.equals("institutional")) {
                                    pagetoshow = "institutional";
                                }
                            }
                        }
                        found = true;
                    }
                }
            }
            // Reached only when every appointment has already ended or has no end time.
            if (!found) {
                ShowStatus("");
                // CheckNfcId sets assistant-check for a control card. While that status holds,
                // this method changes nothing except the LEDs.
                if (!Presentation.get().CurrentCheckinStatus.equals("institutional") && !Presentation.get().CurrentCheckinStatus.equals("assistant-check")) {
                    Presentation.get().CurrentCheckinStatus = "institutional";
                    Log.i("TEOSLOGGING", "CHECK IN: Showing institutional content");
                    PageCreator.ShowPage(context);
                }
            }
            if (!pagetoshow.isEmpty()) {
                // The status is written before the page is shown, so a repeated call with the same
                // choice does nothing.
                if (!Presentation.get().CurrentCheckinStatus.equals(pagetoshow) && !Presentation.get().CurrentCheckinStatus.equals("assistant-check")) {
                    Presentation.get().CurrentCheckinStatus = pagetoshow;
                    Log.i("TEOSLOGGING", "CHECK IN: Showing " + pagetoshow + " page");
                    // Check-in, during-session and next-session are named explicitly through
                    // ShowTriggeredPage; institutional uses ShowPage without naming a page.
                    if (!pagetoshow.equals("institutional")) {

                        // ask to show page specifying the page explicitly
                        PageCreator.ShowTriggeredPage(context, 0, pagetoshow, "", "", "");

                    } else {

                        // plain institutional page
                        PageCreator.ShowPage(context);
                    }
                }
            }

        } else {

            // in all other cases, we need to show the institutional page
            ShowStatus("");
            // An empty or null list always means the institutional page with the LEDs off.
            if (!Presentation.get().CurrentCheckinStatus.equals("institutional") && !Presentation.get().CurrentCheckinStatus.equals("assistant-check")) {
                Presentation.get().CurrentCheckinStatus = "institutional";
                Log.i("TEOSLOGGING", "CHECK IN: Showing institutional content");
                PageCreator.ShowPage(context);
            }
        }
    }

    /**
     * Maps a text status to an LED state, ignoring case: false means red, true means green, and
     * any other value, including the empty string, turns the LEDs off. Each hardware flag on
     * Player is checked separately, so a player marked as more than one kind drives each of them.
     * Called from ProcessAppointmentList and from the background work of CheckNfcId.
     */
    public static void ShowStatus(String status) {
        if (Player.get().IsAppc10DSQL) {
            // A new controller is built on every call, and the LEDs are rewritten each time with
            // no cached state.
            APPC10DSQLedController ledController = new APPC10DSQLedController();
            if (status.toLowerCase().equals("false")) {
                Log.i("TEOSLOGGING", "CHECK IN LED Status: RED");
                // IsGreater23 selects between two sets of LED identifiers. Each branch switches
                // off the opposite colour before lighting the requested one.
                if (ledController.IsGreater23()) {
                    ledController.turnOff(APPC10DSQLedController.LED_GREEN_23);
                    ledController.turnOn(APPC10DSQLedController.LED_RED_23);
                } else {
                    ledController.turnOff(APPC10DSQLedController.LED_GREEN);
                    ledController.turnOn(APPC10DSQLedController.LED_RED);
                }
            } else if (status.toLowerCase().equals("true")) {
                Log.i("TEOSLOGGING", "CHECK IN LED Status: GREEN");
                if (ledController.IsGreater23()) {
                    ledController.turnOff(APPC10DSQLedController.LED_RED_23);
                    ledController.turnOn(APPC10DSQLedController.LED_GREEN_23);
                } else {
                    ledController.turnOff(APPC10DSQLedController.LED_RED);
                    ledController.turnOn(APPC10DSQLedController.LED_GREEN);
                }
            } else {
                Log.i("TEOSLOGGING", "CHECK IN LED Status: NONE");
                if (ledController.IsGreater23()) {
                    ledController.turnOff(APPC10DSQLedController.LED_GREEN_23);
                    ledController.turnOff(APPC10DSQLedController.LED_RED_23);
                } else {
                    ledController.turnOff(APPC10DSQLedController.LED_GREEN);
                    ledController.turnOff(APPC10DSQLedController.LED_RED);
                }
            }
        }

        if (Player.get().IsAppc10SLB) {
            LampsUtil lampsUtil = new LampsUtil();
            try {
                // The serial port on /dev/ttyS1 at 115200 baud is opened and closed on every call.
                // An IOException while opening is only printed, and the cached lamp flags are left
                // untouched.
                SerialPort serialPort = new SerialPort(new File("/dev/ttyS1"), 115200, 0);

                if (status.toLowerCase().equals("false")) {
                    // The Appc10SLRRedOn and Appc10SLRGreenOn flags on Player record what the
                    // lamps show, so a repeated request for the same colour sends nothing over the
                    // port.
                    if (!Player.get().Appc10SLRRedOn) {
                        UartSend.UartAllR(serialPort, "ttyS1").run();
                        Player.get().Appc10SLRRedOn = true;
                        Player.get().Appc10SLRGreenOn = false;
                    }
                } else if (status.toLowerCase().equals("true")) {
                    if (!Player.get().Appc10SLRGreenOn) {
                        UartSend.UartAllG(serialPort, "ttyS1").run();
                        Player.get().Appc10SLRGreenOn = true;
                        Player.get().Appc10SLRRedOn = false;
                    }
                } else {
                    // turn both off

                    if (Player.get().Appc10SLRGreenOn || Player.get().Appc10SLRRedOn) {
                        // Off is sent only when a lamp is recorded as lit; with both flags false,
                        // nothing is written.
                        UartSend.UartAllOff(serialPort, "ttyS1").run();
                        Player.get().Appc10SLRGreenOn = false;
                        Player.get().Appc10SLRRedOn = false;
                    }
                }
                serialPort.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // check if LEDs controlled by GPIO (android devices)
        if (Player.get().IsAppc7XPL) {
            GPIOLEDController gpioLedController = new GPIOLEDController();
            // GPIO LEDs are driven by a colour name, and black switches them off.
            if (status.toLowerCase().equals("false")) {

                gpioLedController.setLEDValue("red", true);

            } else if (status.toLowerCase().equals("true")) {

                gpioLedController.setLEDValue("green", true);


            } else {
                // turn off all leds in any other case
                gpioLedController.setLEDValue("black", true);
            }
        }
    }

    //**************************************************************************
    //*** Templates for Check In *********************************************
    //**************************************************************************

    private static void loadLocalCheckInTemplates(Context context) {
        // Reads the checkintemplates.xml saved by an earlier remote load and processes it. A
        // missing or unreadable file, or any failure while processing, is only logged, so the
        // caller cannot tell whether anything was loaded.
        try {
            Log.d("TEOSLOGGING", "CHECKIN TEMPLATES: Loading local checkin templates file");

            Document doc = Helper.GetDocumentFromString(new FileManager(context).ReadFileAsString("checkintemplates.xml"));
            ProcessCheckinTemplatesFile(doc, context);

        } catch (Exception ex) {
            Log.e("TEOSLOGGING", "CHECKIN TEMPLATES: Could not load local checkin templates file");
        }
    }

    //**************************************************************************

    public static class TemplatesLoader extends AsyncTask<String, Void, String> {
        /**
         * Kept for FileManager and ProcessCheckinTemplatesFile, which need it to read and save
         * files and to start the timers.
         */
        private Context context = null;

        public TemplatesLoader(Context context) {
            this.context = context;
        }

        /**
         * Always returns an empty string, which carries no result. Tries the remote template
         * service unless a local load was requested, and falls back to the saved file whenever the
         * remote path does not complete.
         */
        @Override
        protected String doInBackground(String... params) {
            boolean success = false;

            // One-shot flag on Player: the local file is used once, and the flag is then cleared.
            // success is set even if that local load failed, so no second local attempt follows.
            if (Player.get().retrieveLocalCheckInTemplates) {
                CheckIn.loadLocalCheckInTemplates(this.context);
                Player.get().retrieveLocalCheckInTemplates = false;
                // local file already loaded, no need to load it again
                success = true;
            } else {
                // we do a live checkin templates call if available (DNS etc)
                if (Helper.TestDNS() && !Player.get().CustomerId.equals("")) {
                    // Reached only when the DNS check passes and a customer id is set; otherwise
                    // success stays false and the local file is used.
                    String url = "";
                    Document doc = null;

                    // The playlist, page and template parameters are sent empty; the uid, customer
                    // id and presentation id come from Player.
                    url = GlobalVars.GetUrl("presentationservice") + "/checkin.aspx?uid=" + Player.get().Uid + "&customer_id=" + Player.get().CustomerId + "&presentation_id=" + Player.get().PresentationId + "&playlist_id=&page_id=&template_id=";

                    try {
                        URL sourceUrl = new URL(url);
                        // The process-wide http.agent property is blanked before the connection is
                        // opened, and the User-Agent header is then set explicitly on this
                        // connection.
                        System.setProperty("http.agent", "");
                        URLConnection urlConnection = sourceUrl.openConnection();
                        // Five-second connect and read timeouts limit how long the background task
                        // blocks before it falls back to the local file.
                        urlConnection.setConnectTimeout(5000);
                        urlConnection.setReadTimeout(5000);
                        urlConnection.setRequestProperty("User-Agent", "GalleTorNativeAndroidPlayer");

                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db;

                        try {
                            db = dbf.newDocumentBuilder();

                            try {

                                // Parses directly from the response stream. A SAX or I/O failure
                                // skips the save, so the previous copy on disk stays in place.
                                doc = db.parse(urlConnection.getInputStream());

                                // Saved before processing so that the next local fallback reads
                                // this same document.
                                new FileManager(this.context).SaveStringAsFile(Helper.GetStringFromDocument(doc), "checkintemplates.xml", true);

                                CheckIn.ProcessCheckinTemplatesFile(doc, this.context);

                                // SET SUCCESS
                                success = true;

                            } catch (SAXException | IOException e) {
                                Log.e("TEOSLOGGING", "CHECKIN TEMPLATES: " + e.getMessage());
                            }
                        } catch (ParserConfigurationException e) {
                            Log.e("TEOSLOGGING", "CHECKIN TEMPLATES: " + e.getMessage());
                        }
                    } catch (IOException e) {
                        Log.e("TEOSLOGGING", "CHECKIN TEMPLATES: " + e.getMessage());
                    }
                }
            }

            // apparently something went wrong, get from file if available
            if (!success) {
                // Runs after a failed fetch or parse, and also when the DNS check or the missing
                // customer id ruled out the remote call.
                CheckIn.loadLocalCheckInTemplates(this.context);
            }

            return "";
        }
    }

    /**
     * Applies a template XML in two parts. The first CheckinUrls element sets the calendar and NFC
     * URLs and the presentation-wide check-in timings. Each PageTemplate element is merged into
     * Templates by name and, when it carries a CheckinType, bound to a check-in page. The method
     * ends by starting the calendar timers, which also happens when doc is null. Any exception
     * aborts the rest, including the timers, and is only logged.
     */
    private static void ProcessCheckinTemplatesFile(Document doc, Context context) {
        try {
            // Counters for the log line: templates newly added versus existing templates updated.
            int aantaltemplates = 0;
            int aantaltemplatesupdated = 0;

            if (doc != null) {
                // Read checkin parms (failsafe)
                NodeList itemlistc = doc.getElementsByTagName("CheckinUrls");

                if (itemlistc != null && itemlistc.getLength() > 0) {
                    // Only the first CheckinUrls element is read. Its element children are matched
                    // by tag name, and other node kinds such as whitespace text are skipped.
                    Node node = itemlistc.item(0);
                    for (int j = 0; j < node.getChildNodes().getLength(); j++) {
                        Node itemc = node.getChildNodes().item(j);

                        if (itemc.getNodeType() == Node.ELEMENT_NODE) {
                            org.w3c.dom.Element elementc = (org.w3c.dom.Element) node.getChildNodes().item(j);

                            if (elementc.getTagName().equals("Calendar")) {
                                Presentation.get().ClassCheckinCalendarUrl = itemc.getTextContent();
                            }
                            if (elementc.getTagName().equals("NfcCheck")) {
                                Presentation.get().ClassCheckinNfcUrl = itemc.getTextContent();
                            }

                            // now for session times
                            if (elementc.getTagName().equals("CheckinStart")) {
                                try {
                                    // Values arrive in minutes and are stored in seconds, so
                                    // CheckinStart 10 gives 600. Zero, negative or non-numeric
                                    // text keeps the previous value, which then serves as the
                                    // fallback for calendar appointments that lack their own
                                    // timings.
                                    int firstsessionchecininmins = Integer.parseInt(itemc.getTextContent());
                                    if (firstsessionchecininmins > 0) {
                                        Presentation.get().ShowCheckInPageBeforeStart = firstsessionchecininmins * 60;
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                            if (elementc.getTagName().equals("CheckinEnd")) {
                                try {
                                    int checkinendmins = Integer.parseInt(itemc.getTextContent());
                                    if (checkinendmins > 0) {
                                        // Same minutes-to-seconds rule: CheckinEnd 5 gives 300.
                                        Presentation.get().ShowCheckInPageAfterStart = checkinendmins * 60;
                                    }
                                } catch (Exception ingored) {
                                }
                            }
                            if (elementc.getTagName().equals("NextSession")) {
                                try {
                                    int shownextsessionmins = Integer.parseInt(itemc.getTextContent());
                                    if (shownextsessionmins > 0) {
                                        // Same rule again: NextSession 60 gives 3600.
                                        Presentation.get().ShowNextSessionPage = shownextsessionmins * 60;
                                    }
                                } catch (Exception ingored) {
                                }
                            }
                        }
                    }
                }

                // read templates
                NodeList itemlist = doc.getElementsByTagName("PageTemplate");

                // run the full list
                for (int i = 0; i < itemlist.getLength(); i++) {
                    // In this method the unqualified Element type is the app's own template
                    // element class, so the DOM element type is written out in full.
                    org.w3c.dom.Element element = (org.w3c.dom.Element) itemlist.item(i);

                    String tmpname = element.getAttribute("Name");

                    String checkin_type = "";
                    try {
                        // DOM getAttribute returns an empty string for a missing attribute, so an
                        // empty CheckinType means the template is not bound to any check-in page
                        // below.
                        checkin_type = element.getAttribute("CheckinType");
                    } catch (Exception ingored) {
                    }

                    NodeList children = element.getChildNodes();

                    // check if template exists
                    boolean bExists = false;
                    // Only the first template with a matching name is updated, because the loop
                    // breaks after it.
                    for (Template t : Presentation.get().Templates) {
                        if (tmpname.equals(t.getName())) {
                            bExists = true;
                        }
                        if (bExists) {
                            // template exists, update
                            t.setName(tmpname);
                            t.setCheckinType(checkin_type);

                            // Each child element of the XML template is matched to an existing
                            // element by its Name attribute. ProcessElement updates that element
                            // in place when given a target, and builds a new element when given
                            // null.
                            for (int j = 0; j < children.getLength(); j++) {
                                Node node = children.item(j);
                                if (node.getNodeType() == Node.ELEMENT_NODE) {
                                    org.w3c.dom.Element pageelement = (org.w3c.dom.Element) node;
                                    String elementname = pageelement.getAttribute("Name");

                                    // now try to overwrite existing template element
                                    boolean bElementExists = false;
                                    for (Element x : t.getElements()) {
                                        if (elementname.equals(x.Name)) {
                                            Element.ProcessElement(pageelement, x);
                                            bElementExists = true;
                                            break;
                                        }
                                    }
                                    // if new element, need to create/add it
                                    if (!bElementExists) {
                                        Element newelement = Element.ProcessElement(pageelement, null);
                                        t.getElements().add(newelement);
                                    }
                                }
                            }


                            // check what items have now to be removed from the template
                            // (in the current xml they are not there anymore)
                            for (Iterator<Element> it = t.getElements().iterator(); it.hasNext(); ) {
                                // After the merge, elements whose Name no longer appears among the
                                // XML children are dropped, so elements absent from the XML do not
                                // survive a reload.
                                Element tmpelement = it.next();
                                boolean bNotExists = true;

                                // loop through the xml
                                for (int j = 0; j < children.getLength(); j++) {
                                    Node node = children.item(j);
                                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                                        org.w3c.dom.Element pageelement = (org.w3c.dom.Element) node;
                                        String elementname = pageelement.getAttribute("Name");

                                        // element exists, so leave it
                                        if (elementname.equals(tmpelement.Name)) {
                                            // item still exists in the xml
                                            bNotExists = false;
                                        }
                                    }
                                }
                                // Removal goes through the iterator because the same list is being
                                // walked at that moment.
                                if (bNotExists) {
                                    // item was removed from the xml, remove from template as well
                                    it.remove();
                                }
                            }

                            // template updated, exit
                            aantaltemplatesupdated = aantaltemplatesupdated + 1;
                            break;
                        }
                    }
                    // if template not found, add it as new
                    if (!bExists) {
                        // A new template takes every element child of the XML, in document order.
                        aantaltemplates = aantaltemplates + 1;

                        Template t = new Template();
                        t.setName(tmpname);
                        t.setCheckinType(checkin_type);

                        for (int j = 0; j < children.getLength(); j++) {
                            Node node = children.item(j);
                            if (node.getNodeType() == Node.ELEMENT_NODE) {
                                org.w3c.dom.Element elementPage = (org.w3c.dom.Element) node;
                                Element newelement = Element.ProcessElement(elementPage, null);
                                t.getElements().add(newelement);
                            }
                        }
                        Presentation.get().Templates.add(t);
                    }

                    // now set the page to show
                    if (!checkin_type.isEmpty()) {
                        // loop through the existing check in pages and check if it is existing
                        boolean bFound = false;
                        // Every page already bound to this check-in type is pointed at the new
                        // template, not just the first. A new page is added only when none is
                        // bound.
                        for (int x = 0; x < Presentation.get().CheckinPages.size(); x++) {
                            if (Presentation.get().CheckinPages.get(x).CheckinType.equals(checkin_type)) {
                                // page already exists, so replace current template and reset duration
                                Presentation.get().CheckinPages.get(x).CheckinType = checkin_type;
                                Presentation.get().CheckinPages.get(x).TemplateName = tmpname;
                                Presentation.get().CheckinPages.get(x).Duration = 999999f;
                                bFound = true;
                            }
                        }
                        if (!bFound) {
                            // page not found, adding template to page list
                            Page pg = new Page();
                            pg.CheckinType = checkin_type;
                            pg.TemplateName = tmpname;
                            pg.Duration = 999999f;
                            Presentation.get().CheckinPages.add(pg);
                        }
                    }
                }
            }
            // started timer to check the calendar for checkins
            Timers.StartGetCheckinCalendar(context, 60);
            // Both calendar timers are started again on every template processing, including local
            // reloads.
            Timers.StartProcessCheckinCalendar(context, 10);
            Log.d("TEOSLOGGING", "PRESENTATION: checkin templates processed. Added " + aantaltemplates + " templates, updated " + aantaltemplatesupdated + " templates");
        } catch (Exception ex) {
            Log.e("TEOSLOGGING", "PRESENTATION: Could not load checkin templates: " + ex.getMessage());
        }
    }

    //*********************************************************************

    public static class LoadCalendar extends AsyncTask<String, Void, String> {

        /**
         * Used to save and read checkincalendar.xml.
         */
        private Context context = null;

        public LoadCalendar(Context context) {
            this.context = context;
        }

        /**
         * Fetches the calendar XML from the URL set by the template file, saves it, rebuilds the
         * appointment list and returns. Any failure, including an empty or malformed URL, drops
         * through to a rebuild from the saved copy.
         */
        @Override
        protected String doInBackground(String... params) {
            String url = "";
            Document doc = null;

            url = Presentation.get().ClassCheckinCalendarUrl;

            try {
                URL sourceUrl = new URL(url);
                try {
                    System.setProperty("http.agent", "");
                    URLConnection urlConnection = sourceUrl.openConnection();
                    // Five-second timeouts, the same as for the template call.
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setReadTimeout(5000);
                    urlConnection.setRequestProperty("User-Agent","GalleTorNativeAndroidPlayer");

                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    try {
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        try {
                            doc = db.parse(urlConnection.getInputStream());
                            // The new document is saved before processing so that the fallback
                            // below uses the latest successful download.
                            new FileManager(this.context).SaveStringAsFile(Helper.GetStringFromDocument(doc), "checkincalendar.xml", true);

                            ProcessCheckinCalendarFile(doc);
                            // Returning here skips the fallback to the saved file.
                            return "";

                        } catch (SocketTimeoutException e) {
                            Log.e("TEOSLOGGING", "CHECKIN CALENDAR: " + e.getMessage());
                        } catch (SAXException e) {
                            Log.e("TEOSLOGGING", "CHECKIN CALENDAR: " + e.getMessage());
                        } catch (IOException e) {
                            Log.e("TEOSLOGGING", "CHECKIN CALENDAR: " + e.getMessage());
                        }

                    } catch (ParserConfigurationException e) {
                        Log.e("TEOSLOGGING", "CHECKIN CALENDAR: " + e.getMessage());
                    }
                } catch (IOException e) {
                    Log.e("TEOSLOGGING", "CHECKIN CALENDAR: " + e.getMessage());
                }

            } catch (MalformedURLException e) {
                Log.e("TEOSLOGGING", "CHECKIN CALENDAR: " + e.getMessage());
            }
            // Fallback path: if the saved file yields a null document, the appointment list ends
            // up empty.
            ProcessCheckinCalendarFile(Helper.GetDocumentFromString(new FileManager(this.context).ReadFileAsString("checkincalendar.xml")));
            return "";
        }

        /**
         * Builds a new appointment list from every appointment element, then swaps its contents
         * into CheckinAppointmentList. Each child tag is optional: a missing tag makes item(0)
         * null, the resulting exception is swallowed, and the field keeps its default.
         */
        private static void ProcessCheckinCalendarFile(Document doc) {

            List<CheckinAppointment> appointments = new ArrayList<CheckinAppointment>();

            // With a null document the list is still cleared below, which makes
            // ProcessAppointmentList fall back to the institutional page.
            if (doc != null) {
                try {
                    // Read Intitutional Calendar
                    NodeList itemlistc = doc.getElementsByTagName("appointment");

                    if (itemlistc != null && itemlistc.getLength() > 0) {
                        for (int i = 0; i < itemlistc.getLength(); i++) {
                            // create the appointment element first
                            CheckinAppointment a = new CheckinAppointment();

                            org.w3c.dom.Element element = (org.w3c.dom.Element) itemlistc.item(i);

                            try {
                                a.CalendarName = element.getElementsByTagName("calendarname").item(0).getTextContent();
                            } catch (Exception ignored) {
                            }
                            try {
                                a.QrCode = element.getElementsByTagName("qrcode").item(0).getTextContent();
                            } catch (Exception ignored) {
                            }
                            try {
                                a.Course = element.getElementsByTagName("course").item(0).getTextContent();
                            } catch (Exception ignored) {
                            }
                            try {
                                a.Description = element.getElementsByTagName("description").item(0).getTextContent();
                            } catch (Exception ignored) {
                            }
                            try {
                                // Only the exact text true enables check-in, and any other text
                                // disables it; a missing tag leaves the default of true.
                                a.HasCheckin = element.getElementsByTagName("hascheckin").item(0).getTextContent().equals("true");
                            } catch (Exception ignored) {
                            }
                            try {
                                a.Organizer = element.getElementsByTagName("organizer").item(0).getTextContent();
                            } catch (Exception ignored) {
                            }
                            try {
                                a.RoomId = element.getElementsByTagName("roomid").item(0).getTextContent();
                            } catch (Exception ignored) {
                            }
                            try {
                                a.RoomName = element.getElementsByTagName("roomname").item(0).getTextContent();
                            } catch (Exception ignored) {
                            }
                            try {
                                a.SessionType = element.getElementsByTagName("sessiontype").item(0).getTextContent();
                            } catch (Exception ignored) {
                            }
                            try {
                                a.Subject = element.getElementsByTagName("subject").item(0).getTextContent();
                            } catch (Exception ignored) {
                            }
                            try {
                                a.NextSession = element.getElementsByTagName("nextsession").item(0).getTextContent();
                            } catch (Exception ignored) {
                            }

                            try {
                                // Per-appointment minutes are stored as seconds, so 15 becomes
                                // 900. A missing or non-numeric value takes the presentation-wide
                                // setting from the template file.
                                a.ShowCheckInPageBeforeStart = Integer.parseInt(element.getElementsByTagName("checkinstarttime").item(0).getTextContent()) * 60;
                            } catch (Exception e) {
                                a.ShowCheckInPageBeforeStart = Presentation.get().ShowCheckInPageBeforeStart;
                            }
                            try {
                                a.ShowCheckInPageAfterStart = Integer.parseInt(element.getElementsByTagName("checkinendtime").item(0).getTextContent()) * 60;
                            } catch (Exception e) {
                                a.ShowCheckInPageAfterStart = Presentation.get().ShowCheckInPageAfterStart;
                            }
                            try {
                                a.ShowNextSessionPage = Integer.parseInt(element.getElementsByTagName("showasnextsessiontime").item(0).getTextContent()) * 60;
                            } catch (Exception e) {
                                // if not found, we read from the general settings
                                a.ShowNextSessionPage = Presentation.get().ShowNextSessionPage;
                            }

                            // Try to parse the endtime date
                            try {
                                // Times are fourteen-digit stamps running from year to second,
                                // read in the device's default time zone. An unparsable value
                                // leaves the time null, and ProcessAppointmentList then skips the
                                // appointment (no end) or matches it to no band (no start).
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                                String endTimeText = element.getElementsByTagName("endtime").item(0).getTextContent();
                                a.EndTime = sdf.parse(endTimeText);
                            } catch (Exception ignored) {
                            }

                            // Try to parse the starttime
                            try {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                                String startTimeText = element.getElementsByTagName("starttime").item(0).getTextContent();
                                a.StartTime = sdf.parse(startTimeText);
                            } catch (Exception ignored) {
                            }

                            // append to list
                            appointments.add(a);
                        }
                    }
                } catch (Exception ignored) {
                }
            }
            // Now replace values with the newly created list
            Presentation.get().CheckinAppointmentList.clear();
            // Clearing and refilling keeps the same list object, so anything holding that
            // reference sees the new contents. If parsing stopped partway, the appointments read
            // up to that point are kept.
            Presentation.get().CheckinAppointmentList.addAll(appointments);
        }
    }

    /**
     * One calendar entry. The three timing fields are in seconds: by default 600 before the start,
     * 300 after it and 3600 as the next-session lead. The parser in this class always overwrites
     * them with either the appointment's own value or the presentation-wide one.
     */
    public static class CheckinAppointment {
        public String CalendarName = "";
        public String Course = "";
        public String Description = "";
        public Date StartTime = null;
        public Date EndTime = null;
        public String RoomName = "";
        public String Organizer = "";
        public String RoomId = "";
        public String SessionType = "";
        public String Subject = "";
        /**
         * Boxed Boolean that is unboxed where ProcessAppointmentList tests it; defaults to true
         * when the calendar omits hascheckin.
         */
        public Boolean HasCheckin = true;
        public String NextSession = "";
        public String QrCode = "";
        public int ShowCheckInPageBeforeStart = 600;
        public int ShowCheckInPageAfterStart = 300;
        public int ShowNextSessionPage = 3600;

    }

    /**
     * Checks a scanned card id against the NFC URL from the template file and turns the JSON reply
     * into either the assistant control page or a check-in yes or no page. The network call and
     * parsing run in doInBackground, and page changes are posted to the UI thread through the
     * given activity.
     */
    public static class CheckNfcId extends AsyncTask<String, Void, String> {
        private Context context = null;
        /**
         * Substituted for the #CARDID# placeholder in the NFC URL.
         */
        private String nfcId = "";
        /**
         * Used only for runOnUiThread, so that the page switches happen on the UI thread.
         */
        private Activity mainActivity = null;

        public CheckNfcId(Context context, String nfcid, Activity mainActivity) {
            this.context = context;
            this.nfcId = nfcid;
            this.mainActivity = mainActivity;
        }

        @Override
        protected String doInBackground(String... params) {
            // we have a nfc card ID, so most probably the teacher wants to check in
            // ask the module if the id is valid, if yes then this results in
            // going on checkin

            String url = "";

            url = Presentation.get().ClassCheckinNfcUrl.replace("#CARDID#", this.nfcId);
            Log.i("TEOSLOGGING", "Checking class checkin nfcid with url: " + url);

            try {
                URL sourceUrl = new URL(url);
                try {
                    System.setProperty("http.agent", "");
                    URLConnection urlConnection = sourceUrl.openConnection();
                    // Two-second timeouts keep the wait after a card tap shorter than the calendar
                    // and template calls.
                    urlConnection.setConnectTimeout(2000);
                    urlConnection.setReadTimeout(2000);
                    urlConnection.setRequestProperty("User-Agent", "GalleTorNativeAndroidPlayer");

                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    try {
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        try {
                            // Setup a simple web connection so we can use a Buffered Reader
                            InputStream input = urlConnection.getInputStream();
                            // The reply is read as UTF-8 lines, rejoined with newlines and parsed
                            // as a single JSON object. Invalid JSON is logged and otherwise
                            // ignored.
                            InputStreamReader inputReader = new InputStreamReader(input, "utf-8");
                            BufferedReader reader = new BufferedReader(inputReader, 8);
                            StringBuilder jsonStringBuilder = new StringBuilder();
                            String line;
                            while ((line = reader.readLine()) != null) {
                                jsonStringBuilder.append(line + "\n");
                            }
                            input.close();

                            String jsoncontrol = jsonStringBuilder.toString();

                            JSONObject answer = new JSONObject(jsoncontrol);

                            if (answer != null) {
                                boolean hascontrol = false;
                                try {
                                    // Only a JSON boolean true matches, because get returns a
                                    // Boolean for it; a string "true" or a missing key leaves
                                    // hascontrol false.
                                    hascontrol = answer.get("control").equals(true);
                                } catch (Exception ignored) {
                                }
                                Log.i("TEOSLOGGING", "Checkin hascontrol = " + String.valueOf(hascontrol));
                                if (hascontrol) {
                                    // CONTROL
                                    try {
                                        // A missing urlcontrol key leaves the previously stored
                                        // CheckInControlWebpage in place, and that stored value is
                                        // what the check below uses.
                                        Presentation.get().CheckInControlWebpage = String.valueOf(answer.get("urlcontrol"));
                                    } catch (Exception ignored) {
                                    }
                                    Log.i("TEOSLOGGING", "Checkin CheckInControlWebpage = " + Presentation.get().CheckInControlWebpage);

                                    if (!Presentation.get().CheckInControlWebpage.isEmpty()) {
                                        // Set before the page is posted. From this point
                                        // ProcessAppointmentList skips every page switch while
                                        // this status holds.
                                        Presentation.get().CurrentCheckinStatus = "assistant-check";
                                        this.mainActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // page page explicitly without checking the calendar to decide which page to show

                                                PageCreator.ShowTriggeredPage(context, 0, "assistant-check", "", "", "");
                                                Timers.StopShowPageTimer();
                                            }
                                        });
                                    }
                                } else {
                                    // Cards without control are acted on only while the check-in
                                    // page is up; otherwise the reply is dropped without touching
                                    // the LEDs or the titles.
                                    if (!Presentation.get().CurrentCheckinStatus.equals("check-in")) {
                                        return "";
                                    } else {
                                        // NO CONTROL
                                        boolean isok = answer.get("ok").equals(true);
                                        // ok must be present: a reply without it throws
                                        // JSONException, which the outer handler only logs. As
                                        // with control, only a JSON boolean true counts.
                                        if (isok) {
                                            // The LED changes here on the background thread, and
                                            // the page switch follows on the UI thread.
                                            ShowStatus("true");
                                            try {
                                                // Titles come from message and subtitle1. If either
                                                // key is missing, the fixed fallback pair replaces
                                                // both, even when message was already read.
                                                Presentation.get().CheckinTitle1 = answer.get("message").toString();
                                                Presentation.get().CheckinTitle2 = answer.get("subtitle1").toString();
                                            } catch (Exception ignored) {
                                                Presentation.get().CheckinTitle1 = "Welcome";
                                                Presentation.get().CheckinTitle2 = "You can enter the class";
                                            }
                                            this.mainActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // check-in-yes differs from check-in, so the next
                                                    // calendar pass while the window is still open
                                                    // switches back to the check-in page.
                                                    Presentation.get().CurrentCheckinStatus = "check-in-yes";
                                                    PageCreator.ShowTriggeredPage(context, 0, "check-in-yes", "", "", "");
                                                }
                                            });
                                        } else {
                                            ShowStatus("false");

                                            try {
                                                Presentation.get().CheckinTitle1 = answer.get("message").toString();
                                                Presentation.get().CheckinTitle2 = answer.get("subtitle1").toString();
                                            } catch (Exception ignored) {
                                                Presentation.get().CheckinTitle1 = "You can't enter";
                                                Presentation.get().CheckinTitle2 = "This is not your class";
                                            }
                                            this.mainActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Presentation.get().CurrentCheckinStatus = "check-in-no";
                                                    PageCreator.ShowTriggeredPage(context, 0, "check-in-no", "", "", "");
                                                    // The titles are blanked after ShowTriggeredPage
                                                    // returns for the no page; the yes path leaves them
                                                    // set.
                                                    Presentation.get().CheckinTitle1 = "";
                                                    Presentation.get().CheckinTitle2 = "";
                                                }
                                            });
                                        }
                                    }
                                }
                            }

                        } catch (SocketTimeoutException e) {
                            Log.e("TEOSLOGGING", "CHECKIN NFC CHECK: " + e.getMessage());
                        } catch (IOException e) {
                            Log.e("TEOSLOGGING", "CHECKIN NFC CHECK: " + e.getMessage());
                        } catch (JSONException e) {
                            Log.e("TEOSLOGGING", "CHECKIN NFC CHECK - unable to parse JSON: " + e.getMessage());
                        }
                    } catch (ParserConfigurationException e) {
                        Log.e("TEOSLOGGING", "CHECKIN NFC CHECK: " + e.getMessage());
                    }
                } catch (IOException e) {
                    Log.e("TEOSLOGGING", "CHECKIN NFC CHECK: " + e.getMessage());
                }

            } catch (MalformedURLException e) {
                Log.e("TEOSLOGGING", "CHECKIN NFC CHECK: " + e.getMessage());
            }
            // Every path, whether it succeeds or fails, returns an empty string.
            return "";
        }
    }
}
