/*
 * Sends remote-control commands to a server over HTTP and loads the templates and room data that
 * drive them, keeping the room, its devices and the selected device in static fields that every
 * task here reads and writes. TemplatesLoader fetches the templates XML or reads the cached copy,
 * saves it, builds Template and Page objects in Presentation, and then always starts GetRoomInfo.
 * GetRoomInfo loads room data the same way, fills RoomId, RoomName, the light flags and
 * RoomDevices, and then sets RoomControlLoaded. ExecuteCommand maps a button code to a server
 * command id and sends it, depending on the selected device, to that device, to an actuator while
 * moving the on-screen seek bar, or to every non-actuator device in the room, with a room lighting
 * command for some ids. Commands therefore depend on GetRoomInfo having filled the room fields
 * first, and each network step only logs or falls back to the cached file when it fails.
 */
package com.galletor.galletor;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.SeekBar;

import com.galletor.galletor.models.GlobalVars;
import com.galletor.galletor.models.Page;
import com.galletor.galletor.models.Player;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class RemoteControl {

    /**
     * Stays empty until room info is processed, and ExecuteCommand skips the room-wide lighting
     * request while it is empty.
     */
    public static String RoomId = "";
    public static String RoomName = "";
    public static boolean RoomHasLights = false;
    public static boolean RoomHasDimmableLights = false;
    /**
     * When empty, ExecuteCommand treats the press as aimed at the whole room and sends it to every
     * non-actuator entry in RoomDevices.
     */
    public static String SelectedDeviceId = "";
    public static String SelectedDeviceName = "";
    /**
     * "LightsOnOff" and "LightsDim" route commands to the actuator URL, and "Lighting" adds a room
     * lighting request for the four lighting ids.
     */
    public static String SelectedDeviceType = "";
    /**
     * executeLightingCommandOnActuator may swap this for the RoomDevices entry whose Id matches
     * SelectedDeviceId, and it writes the new level into ValueCurrent.
     */
    public static RemoteControlDevice SelectedDevice;

    /**
     * Each run of room-info processing replaces this with a new list, holding the Device entries
     * first and then the Actuator entries.
     */
    public static List<RemoteControlDevice> RoomDevices = new ArrayList<RemoteControlDevice>();

    /**
     * One entry from the room info XML; the Value fields are filled only for actuators, which
     * default to the range 0 to 100 with a current value of 0 when the XML omits them.
     */
    public static class RemoteControlDevice{
        public int Id = 0;
        public String Name = "";
        public String Type = "";
        /**
         * Actuators get "actuatorcontrol" instead, and that value alone keeps them out of the
         * room-wide broadcast in ExecuteCommand.
         */
        public String DeviceType = "devicecontrol";
        public double ValueCurrent = 0;
        public double ValueMin = 0;
        public double ValueMax = 100;
    }

    /**
     * Set to true when TemplatesLoader starts, before any loading succeeds; nothing shown here
     * sets it back to false.
     */
    public static boolean StartedLoadingRoomControl = false;

    /**
     * Runs one button press off the UI thread, where command is the button code and commandValue
     * is an optional typed value that stays empty unless the three-argument constructor is used.
     */
    public static class ExecuteCommand extends AsyncTask<String,Void,String>
    {
        private Context context;
        private String command = "";
        private String commandValue = "";

        /**
         * Leaves commandValue empty, so on an actuator the level comes from the increase and
         * decrease steps or stays at its current value.
         */
        public ExecuteCommand(Context context, String command)
        {
            this.context = context;
            this.command = command;
        }

        public ExecuteCommand(Context context, String command, String commandValue)
        {
            this.context = context;
            this.command = command;
            this.commandValue = commandValue;
        }

        /**
         * Maps the code to a server id and sends it, returning "" whether or not anything was
         * sent. For example, "7" becomes commandId "0" with value "%2B10", and "8" becomes "0"
         * with "-10"; both replace any value given to the constructor.
         */
        protected String doInBackground(String... urls) {

            String commandId = "";
            String cmdValue = commandValue;

            boolean IsLightingCommand = false;

            // "1" and "2" both give "19". A code not listed leaves commandId empty, and it is
            // still sent with an empty commandid parameter.
            switch (command){
                case "0":
                    commandId = "20";
                    break;
                case "1":
                case "2":
                    commandId = "19";
                    break;
                case "3":
                    commandId = "14";
                    break;
                case "4":
                    commandId = "16";
                    break;
                case "5":
                    commandId = "17";
                    break;
                case "6":
                    commandId = "15";
                    break;
                case "7":
                    commandId = "0";
                    cmdValue = "%2B10";   //URL-encoded "+10"
                    break;
                case "8":
                    commandId = "0";
                    // No encoding is needed here because a minus sign is allowed as is in a URL
                    // query, unlike "+", which would decode as a space.
                    cmdValue = "-10";
                    break;
                case "9":
                    commandId = "23";
                    break;
                case "10":
                    commandId = "21";
                    break;
                case "11":
                    commandId = "22";
                    break;
                case "12":
                    commandId = "24";
                    break;
                case "13":
                    commandId = "25";
                    break;
                case "14":
                    commandId = "26";
                    break;
                case "15":
                    commandId = "27";
                    break;
                case "16":
                    commandId = "12";
                    break;
                case "17":
                    commandId = "13";
                    break;
                case "18":
                    commandId = "18";
                    break;
                case "19":
                    commandId = "33";
                    break;
                case "20":
                    commandId = "34";
                    break;
                case "hdmi1":
                    commandId = "2";   //2 = HDMI 1
                    break;
                case "hdmi2":
                    commandId = "3";   //3 = HDMI 2
                    break;
                case "hdmi3":
                    commandId = "4";   //4 = HDMI 3
                    break;
                case "hdmi4":
                    commandId = "5";   //5 = HDMI 4
                    break;
            }

            // Checked only after the mapping, and failing it sends nothing while returning the
            // same "" as success.
            if(!Helper.TestDNS())
            {
                return "";
            }

            // Only these four ids can lead to the room-wide executeLightingCommand further down.
            if(commandId.equals("20") || commandId.equals("19") || commandId.equals("33") || commandId.equals("34")) {  //lighting commands when they come up as buttons and not as slide
                IsLightingCommand = true;
            }

            if(!SelectedDeviceId.isEmpty()){  //if device was selected
                // Light actuators go only to the actuator URL, and no room lighting request
                // follows for them.
                if(SelectedDeviceType.equals("LightsOnOff") || SelectedDeviceType.equals("LightsDim")){
                    executeLightingCommandOnActuator(SelectedDeviceId, commandId, cmdValue);
                } else {
                    // For a "Lighting" device, a lighting id is sent both to the device and to the
                    // whole room, in that order.
                    executeDeviceCommand(SelectedDeviceId, commandId, cmdValue);

                    if (SelectedDeviceType.equals("Lighting") && IsLightingCommand) {  //group lighting command
                        if (RoomId != null && !RoomId.equals("")) {
                            executeLightingCommand(RoomId, commandId);
                        }
                    }
                }
            } else {
                // Requests run one after another on this thread, so with several devices a slow
                // one delays the rest by up to its connect and read timeouts.
                for(RemoteControlDevice device : RoomDevices){
                    if(!device.DeviceType.equals("actuatorcontrol")){
                        executeDeviceCommand(String.valueOf(device.Id), commandId, cmdValue);
                    }
                }

                // Sent once after the device loop, and only when room info has supplied a RoomId.
                if (IsLightingCommand) {  //group lighting command
                    if (RoomId != null && !RoomId.equals("")) {
                        executeLightingCommand(RoomId, commandId);
                    }
                }
            }
            return "";
        }

        /**
         * Executes the command (seek bar change) on an actuator
         *
         * @param deviceId    Id of the device for which the command is executed
         * @param commandId   Value of the command id
         * @param commandValue Value of the command value
         */
        private void executeLightingCommandOnActuator(String deviceId, String commandId, String commandValue){
            // Re-syncs SelectedDevice with deviceId when their ids differ; if no room entry
            // matches, the old SelectedDevice stays. A deviceId that is not a whole number makes
            // Integer.parseInt throw NumberFormatException.
            if(SelectedDevice != null && !deviceId.isEmpty()) {
                if (SelectedDevice.Id != Integer.parseInt(deviceId)) {
                    for (RemoteControlDevice device : RoomDevices) {
                        if (device.Id == Integer.parseInt(deviceId)) {
                            SelectedDevice = device;
                            break;
                        }
                    }
                }
            }

            // If the layout has no seekBarElement, no value is computed and no actuator request is
            // sent, because the send sits inside the seekBar null check.
            SeekBar seekBar = MainActivity.MainLayout.findViewById(R.id.seekBarElement);
            RemoteControlDevice device = RemoteControl.SelectedDevice;

            if(device != null) {
                // One fifth of the range, so a device running from 0 to 100 moves 20 per increase
                // or decrease.
                double progressStep = (device.ValueMax - device.ValueMin)/5; //step used for increase/decrease commands

                if (seekBar != null) {
                    // A typed value takes priority over increase and decrease. Decoding "%2B10"
                    // gives "+10", so code "7" sets the level to 10, not up by 10, and "-10" sets
                    // it to -10; the value is not clamped to the range.
                    if(!commandValue.isEmpty()) {
                        // "7" hands over its value URL-encoded ("%2B10"), so it is decoded first.
                        double newValue = Double.parseDouble(URLDecoder.decode(commandValue));

                        // The seek bar counts from ValueMin, so with ValueMin 10 and a new value
                        // of 40 the progress becomes 30.
                        seekBar.setProgress ((int)(newValue - device.ValueMin));
                        device.ValueCurrent = newValue;
                    } else if(commandId.equals("33")){  //increase
                        // With ValueCurrent 90, a step of 20 and ValueMax 100, the sum 110 passes
                        // the maximum, so the level clamps to 100 and the progress to 100 minus
                        // ValueMin.
                        if (device.ValueCurrent + progressStep >= device.ValueMax)
                        {
                            seekBar.setProgress((int)(device.ValueMax - device.ValueMin));
                            device.ValueCurrent = device.ValueMax;
                        }
                        else
                        {
                            seekBar.setProgress((int)(device.ValueCurrent + progressStep - device.ValueMin));
                            device.ValueCurrent += progressStep;
                        }
                    } else if(commandId.equals("34")){  //decrease
                        // With ValueCurrent 15 and a step of 20, the result of -5 is at or below a
                        // ValueMin of 0, so the level clamps to the minimum and the progress to 0.
                        if (device.ValueCurrent - progressStep <= device.ValueMin)
                        {
                            seekBar.setProgress(0);
                            device.ValueCurrent = device.ValueMin;
                        }
                        else
                        {
                            seekBar.setProgress((int)(device.ValueCurrent - progressStep - device.ValueMin));
                            device.ValueCurrent -= progressStep;
                        }
                    }

                    //when seekbar changed, there are 3 options:
                    // value got typed in, seekbar was increased or it was decreased
                    // Any other command leaves ValueCurrent and the seek bar as they were, but it
                    // still sends the current value. String.valueOf on a double gives text such as
                    // "40.0".
                    String cmdValue = String.valueOf(device.ValueCurrent);

                    // Only the value sent is raised: with ValueCurrent 0, "20" sends "1" while
                    // ValueCurrent stays 0. "19" always sends "0".
                    if(commandId.equals("20")) { //make the seekbar don't be able to reach absolute 0
                        if(device.ValueCurrent > 0) {
                            cmdValue = String.valueOf(device.ValueCurrent);
                        } else {
                            cmdValue = "1";
                        }
                    } else if(commandId.equals("19")){
                        cmdValue = "0";
                    }
                    // The command id comes first here, ahead of the actuator id, unlike the other
                    // request helpers.
                    executeActuatorCommand(commandId, String.valueOf(device.Id), cmdValue);
                }
            }
        }

        /**
         * Executes the lighting command on a device on the actuator Url
         *
         * @param commandId   Value of the command id of the button pressed in the remote control
         * @param actuatorId    Id of the actuator device for which the command is executed
         * @param commandValue Value of the command value
         */
        private void executeActuatorCommand(String commandId, String actuatorId, String commandValue){
            try {
                // Values are joined into the query as given, so commandValue must already be
                // URL-safe, such as "40.0" from String.valueOf or "%2B10".
                final String actuatorUrl = Player.get().UrlProtocol + "://" + Player.get().DomainName + "/Actuator/ExecuteCommand?actuatorid=" + actuatorId + "&commandid=" + commandId + "&commandvalue=" + commandValue;
                Log.i("TEOSLOGGING", "Executing lighting command on actuator: " + actuatorUrl);
                URL teosurl = new URL(actuatorUrl);
                try {
                    System.setProperty("http.agent", "");
                    URLConnection urlConnection = teosurl.openConnection();
                    urlConnection.setConnectTimeout(3000);
                    urlConnection.setReadTimeout(3000);
                    urlConnection.setRequestProperty("User-Agent","GalleTorNativeAndroidPlayer");
                    // Opening the input stream is what sends the GET; the response body is never
                    // read, so only connection and HTTP errors that surface as IOException are
                    // noticed.
                    urlConnection.getInputStream();
                } catch (IOException e) {
                    Log.e("TEOSLOGGING", "REMOTE CONTROL EXECUTE LIGHTING COMMAND: " + e.getMessage());
                }
            }
            catch (MalformedURLException e) {
                Log.e("TEOSLOGGING", "REMOTE CONTROL EXECUTE LIGHTING COMMAND: " + e.getMessage());
            }
        }

        /**
         * Executes the command (button click) for the specified room
         *
         * @param roomId    Id of the room for which the command is executed
         * @param commandId   Value of the command id of the button pressed in the remote control
         */
        private void executeLightingCommand(String roomId, String commandId) {
            try {
                // The commandvalue parameter is always sent empty, so room lighting commands carry
                // no level.
                final String deviceGroupUrl = Player.get().UrlProtocol + "://" + Player.get().DomainName + "/DeviceGroup/ExecuteLightingCommand?roomid=" + roomId + "&commandid=" + commandId + "&commandvalue=";
                Log.i("TEOSLOGGING", "Executing lighting command: " + deviceGroupUrl);
                URL teosurl = new URL(deviceGroupUrl);
                try {
                    System.setProperty("http.agent", "");
                    URLConnection urlConnection = teosurl.openConnection();
                    urlConnection.setConnectTimeout(3000);
                    urlConnection.setReadTimeout(3000);
                    urlConnection.setRequestProperty("User-Agent","GalleTorNativeAndroidPlayer");
                    urlConnection.getInputStream();
                } catch (IOException e) {
                    Log.e("TEOSLOGGING", "REMOTE CONTROL EXECUTELIGHTINGCOMMAND: " + e.getMessage());
                }
            }
            catch (MalformedURLException e) {
                Log.e("TEOSLOGGING", "REMOTE CONTROL EXECUTELIGHTINGCOMMAND: " + e.getMessage());
            }
        }

        /**
         * Executes the command (button click) for the specified device
         *
         * @param deviceId    Id of the device for which the command is executed
         * @param commandId   Value of the command id of the button pressed in the remote control
         * @param commandValue   When typing a value, set the corresponding value. Not needed for other commands.
         */
        private void executeDeviceCommand(String deviceId, String commandId, String commandValue) {
            try {
                // The id parameter here is "id", while the actuator URL uses "actuatorid".
                final String deviceControlUrl = Player.get().UrlProtocol + "://" + Player.get().DomainName + "/Device/ExecuteCommand?id=" + deviceId + "&commandid=" + commandId + "&commandvalue=" + commandValue;
                Log.i("TEOSLOGGING", "Executing command: " + deviceControlUrl);
                URL teosurl = new URL(deviceControlUrl);
                try {
                    System.setProperty("http.agent", "");
                    URLConnection urlConnection = teosurl.openConnection();
                    urlConnection.setConnectTimeout(3000);
                    urlConnection.setReadTimeout(3000);
                    urlConnection.setRequestProperty("User-Agent","GalleTorNativeAndroidPlayer");
                    urlConnection.getInputStream();

                    // The refresh is requested only after a "20" request opened without error; an
                    // IOException on the command skips it, because both share one try.
                    if(commandId.equals("20")){
                        updateDeviceFromTeosManage(deviceId);
                    }

                } catch (IOException e) {
                    Log.e("TEOSLOGGING", "REMOTE CONTROL EXECUTECOMMAND: " + e.getMessage());
                }
            }
            catch (MalformedURLException e) {
                Log.e("TEOSLOGGING", "REMOTE CONTROL EXECUTECOMMAND: " + e.getMessage());
            }
        }

        /**
         *  Calls TeosManage to update the device from the source (it asks for the info to the device)
         *
         * @param deviceId    Id of the device to update
         */
        private void updateDeviceFromTeosManage(String deviceId) {
            // Built outside the try, but only the URL constructor can throw MalformedURLException,
            // so a bad URL is still caught and logged.
            final String deviceControlUrl = Player.get().UrlProtocol + "://" + Player.get().DomainName + "/Device/UpdateByDeviceId?id=" + deviceId;
            try{
                URL teosurl = new URL(deviceControlUrl);
                try {
                    System.setProperty("http.agent", "");
                    URLConnection urlConnection = teosurl.openConnection();
                    urlConnection.setConnectTimeout(3000);
                    urlConnection.setReadTimeout(3000);
                    urlConnection.setRequestProperty("User-Agent","GalleTorNativeAndroidPlayer");
                    urlConnection.getInputStream();
                } catch (IOException e) {
                    Log.e("TEOSLOGGING", "REMOTE CONTROL UPDATEDEVICE: " + e.getMessage());
                }
            }
            catch (MalformedURLException e) {
                Log.e("TEOSLOGGING", "REMOTE CONTROL UPDATEDEVICE: " + e.getMessage());
            }
        }
    }

    /**
     * Loads the templates and then always starts GetRoomInfo, whether the templates came from the
     * server, the cached file or nowhere.
     */
    public static class TemplatesLoader extends AsyncTask<String,Void,String>
    {
        private Context context;

        public TemplatesLoader(Context context)
        {
            this.context = context;
        }

        protected String doInBackground(String... urls) {

            boolean retrievedRemoteControlTemplatesFile = false;

            StartedLoadingRoomControl = true;

            // A one-shot switch: it is cleared after use, so the next run goes back to the server.
            // The local load counts as retrieved even if it fails, because LoadLocalTemplates only
            // logs its errors.
            if(Player.get().retrieveLocalRemoteControlTemplates)
            {
                LoadLocalTemplates(context);
                Player.get().retrieveLocalRemoteControlTemplates = false;
                retrievedRemoteControlTemplatesFile = true;
            }
            else if(Helper.TestDNS())
            {
                // With no CustomerId nothing is requested, and the cached file is loaded below
                // instead.
                if (!Player.get().CustomerId.equals(""))
                {
                    // The playlist, page and template parameters are always sent empty.
                    final String retrieveRemoteControlTemplatesFileUrl = GlobalVars.GetUrl("presentationservice") + "/remotecontrol.aspx?uid=" + Player.get().Uid +
                            "&customer_id=" + Player.get().CustomerId +
                            "&presentation_id=" + Player.get().PresentationId +
                            "&playlist_id=&page_id=&template_id=";

                    Log.i("TEOSLOGGING", "REMOTE CONTROL TEMPLATES: calling url - " + retrieveRemoteControlTemplatesFileUrl);
                    try {
                        URL teosurl = new URL(retrieveRemoteControlTemplatesFileUrl);
                        try {
                            System.setProperty("http.agent", "");
                            URLConnection urlConnection = teosurl.openConnection();
                            urlConnection.setConnectTimeout(5000);
                            urlConnection.setReadTimeout(5000);
                            urlConnection.setRequestProperty("User-Agent","GalleTorNativeAndroidPlayer");
                            Document doc = null;
                            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                            try {
                                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                                try {
                                    // The parsed XML is cached before it is processed, so a later
                                    // offline run can read the same templates back through
                                    // LoadLocalTemplates.
                                    doc = dBuilder.parse(urlConnection.getInputStream());

                                    //Save file to file system
                                    String stringFromDocument = Helper.GetStringFromDocument(doc);
                                    FileManager fileManager = new FileManager(context);
                                    fileManager.SaveStringAsFile(stringFromDocument, "remotecontroltemplates.xml", true);

                                    ProcessRemoteControlTemplatesFile(doc, context);

                                    // ProcessRemoteControlTemplatesFile catches its own
                                    // exceptions, so this is set even if processing stopped
                                    // partway.
                                    retrievedRemoteControlTemplatesFile = true;
                                } catch (SocketTimeoutException e) {
                                    Log.e("TEOSLOGGING", "REMOTE CONTROL TEMPLATES: " + e.getMessage());
                                } catch (SAXException e) {
                                    Log.e("TEOSLOGGING", "REMOTE CONTROL TEMPLATES: " + e.getMessage());
                                } catch (IOException e) {
                                    Log.e("TEOSLOGGING", "REMOTE CONTROL TEMPLATES: " + e.getMessage());
                                }
                            } catch (ParserConfigurationException e) {
                                Log.e("TEOSLOGGING", "REMOTE CONTROL TEMPLATES: " + e.getMessage());
                            }
                        } catch (IOException e) {
                            Log.e("TEOSLOGGING", "REMOTE CONTROL TEMPLATES: " + e.getMessage());
                        }
                    } catch (MalformedURLException e) {
                        Log.e("TEOSLOGGING", "REMOTE CONTROL TEMPLATES: " + e.getMessage());
                    }
                }
            }

            // Reached when the DNS test failed, CustomerId was empty, or any request, parse or
            // save step threw.
            if(!retrievedRemoteControlTemplatesFile)
            {
                //Get local file
                LoadLocalTemplates(context);
            }

            //Load room info
            GetRoomInfo getRoomInfo = new GetRoomInfo(context);
            // executeOnExecutor with THREAD_POOL_EXECUTOR starts the room-info task in parallel
            // instead of queuing it on the default serial executor behind other tasks.
            getRoomInfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            return "";
        }
    }

    /**
     * Any failure, including a missing cached file, is only logged, and the existing templates and
     * pages are left as they were.
     */
    private static void LoadLocalTemplates(Context context)
    {
        try {
            Log.d("TEOSLOGGING", "REMOTE CONTROL TEMPLATES: Loading local remote control templates file");

            FileManager fileManager = new FileManager(context);
            String fileAsString = fileManager.ReadFileAsString("remotecontroltemplates.xml");
            Document document = Helper.GetDocumentFromString(fileAsString);

            ProcessRemoteControlTemplatesFile(document, context);
        }
        catch (Exception ex)
        {
            Log.e("TEOSLOGGING", "REMOTE CONTROL TEMPLATES: Could not load local remote control templates file");
        }
    }

    /**
     * This stops the page-data timer and clears Pages before parsing, even when the document is
     * null. A template replaces the one of its name; RemoteControlPages are added to or updated,
     * not cleared.
     */
    private static void ProcessRemoteControlTemplatesFile(Document document, Context context)
    {
        Timers.StopLoadPageDataTimer();

        Presentation.get().Pages.clear();

        try {
            // Counts every PageTemplate element read, including those that replace an existing
            // template of the same name.
            int newTemplatesAdded = 0;
            if(document != null) {
                //Parse file and set templates
                NodeList nodeListTemplates = document.getElementsByTagName("PageTemplate");

                for (int counter = 0; counter < nodeListTemplates.getLength(); counter++) {
                    org.w3c.dom.Element pageTemplateElement = (org.w3c.dom.Element) nodeListTemplates.item(counter);
                    String templateName = pageTemplateElement.getAttribute("Name");
                    String remoteControlType = "";
                    // DOM getAttribute returns an empty string for a missing attribute, so a
                    // template without RemoteControlType is stored but gets no page.
                    try {
                        remoteControlType = pageTemplateElement.getAttribute("RemoteControlType");
                    } catch (Exception e) {
                    }

                    NodeList elementNodes = pageTemplateElement.getChildNodes();
                    newTemplatesAdded++;

                    Template pageTemplate = new Template();
                    pageTemplate.setName(templateName);
                    pageTemplate.setRemoteControlType(remoteControlType);

                    // Only element children become template elements, so text and whitespace nodes
                    // between them are skipped.
                    for (int w = 0; w < elementNodes.getLength(); w++) {
                        Node childNode = elementNodes.item(w);

                        if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element templateElement = Element.ProcessElement((org.w3c.dom.Element) childNode, null);
                            pageTemplate.getElements().add(templateElement);
                        }
                    }
                    // Removing by name before adding keeps at most one template per name, with the
                    // latest one read winning.
                    Presentation.get().Templates.removeIf(t -> t.getName().equals(templateName));
                    Presentation.get().Templates.add(pageTemplate);

                    if (!remoteControlType.isEmpty()) {

                        // Pages was cleared at the start, so after processing it holds only the
                        // roomcontrol pages; these are also appended to OriginalPages, which is
                        // not cleared here.
                        if(remoteControlType.equals("roomcontrol")) {
                            //First set room control Page
                            Page page = new Page();

                            page.RemoteControlType = remoteControlType;
                            page.TemplateName = templateName;
                            page.Duration = 999999;

                            Presentation.get().Pages.add(page);
                            PageCreator.get().OriginalPages.add(page);
                        }

                        // typeIsNew stays true only when no existing remote-control page has this
                        // type. Existing pages are updated in place, so for a repeated type the
                        // last template read wins.
                        boolean typeIsNew = true;
                        for (int y = 0; y < Presentation.get().RemoteControlPages.size(); y++)
                        {
                            if (Presentation.get().RemoteControlPages.get(y).RemoteControlType.equals(remoteControlType))
                            {
                                Presentation.get().RemoteControlPages.get(y).RemoteControlType = remoteControlType;
                                Presentation.get().RemoteControlPages.get(y).TemplateName = templateName;
                                Presentation.get().RemoteControlPages.get(y).Duration = 999999;
                                typeIsNew = false;
                            }
                        }

                        if (typeIsNew)
                        {
                            Page page = new Page();

                            page.RemoteControlType = remoteControlType;
                            page.TemplateName = templateName;
                            page.Duration = 999999;

                            Presentation.get().RemoteControlPages.add(page);
                        }
                    }
                }
            }

            // Set even when the document is null, but not when an exception leaves the loop early,
            // since the catch skips this line.
            GlobalVars.get().PageDataLoaded = true;
            Log.d("TEOSLOGGING", "PRESENTATION: remote control templates processed. Added " + String.valueOf(newTemplatesAdded) + " templates, updated 0 templates");
        }
        catch (Exception ex) {
            Log.e("TEOSLOGGING", "PRESENTATION: Could not load remote control templates: " + ex.getMessage());
        }
    }

    /**
     * Loads room data from the server or the cached file, using the same pattern as
     * TemplatesLoader, and marks room control as loaded when done.
     */
    public static class GetRoomInfo extends AsyncTask<String,Void,String>
    {
        private Context context;

        public GetRoomInfo(Context context)
        {
            this.context = context;
        }

        protected String doInBackground(String... urls) {

            boolean retrievedRemoteControlRoomInfoFile = false;

            // A one-shot switch like the templates one, and a failed local load here is not
            // retried either.
            if(Player.get().retrieveLocalRoomInfo)
            {
                LoadLocalRoomInfo(context);
                Player.get().retrieveLocalRoomInfo = false;
                retrievedRemoteControlRoomInfoFile = true;
            }
            else
            {
                if(Helper.TestDNS()) {
                    //Load from URL
                    final String retrieveRemoteControlRoomInfoFileUrl = Player.get().UrlProtocol + "://" + Player.get().DomainName + "/Device/GetRemoteControlInfo?deviceid=" + Player.get().TeosDeviceId;

                    try {
                        URL teosurl = new URL(retrieveRemoteControlRoomInfoFileUrl);
                        try {
                            System.setProperty("http.agent", "");
                            URLConnection urlConnection = teosurl.openConnection();
                            urlConnection.setConnectTimeout(5000);
                            urlConnection.setReadTimeout(5000);
                            urlConnection.setRequestProperty("User-Agent", "GalleTorNativeAndroidPlayer");
                            Document doc = null;
                            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                            try {
                                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                                try {
                                    doc = dBuilder.parse(urlConnection.getInputStream());

                                    //Save file to file system
                                    String stringFromDocument = Helper.GetStringFromDocument(doc);
                                    FileManager fileManager = new FileManager(context);
                                    // Cached before processing, so LoadLocalRoomInfo can later
                                    // read the same data back.
                                    fileManager.SaveStringAsFile(stringFromDocument, "remotecontrolroominfo.xml", true);

                                    ProcessRemoteControlRoomInfoFile(doc, context);

                                    retrievedRemoteControlRoomInfoFile = true;
                                } catch (SocketTimeoutException e) {
                                    Log.e("TEOSLOGGING", "REMOTE CONTROL ROOM INFO: " + e.getMessage());
                                } catch (SAXException e) {
                                    Log.e("TEOSLOGGING", "REMOTE CONTROL ROOM INFO: " + e.getMessage());
                                } catch (IOException e) {
                                    Log.e("TEOSLOGGING", "REMOTE CONTROL ROOM INFO: " + e.getMessage());
                                }
                            } catch (ParserConfigurationException e) {
                                Log.e("TEOSLOGGING", "REMOTE CONTROL ROOM INFO: " + e.getMessage());
                            }
                        } catch (IOException e) {
                            Log.e("TEOSLOGGING", "REMOTE CONTROL ROOM INFO: " + e.getMessage());
                        }
                    } catch (MalformedURLException e) {
                        Log.e("TEOSLOGGING", "REMOTE CONTROL ROOM INFO: " + e.getMessage());
                    }
                }
            }

            // Reached when the DNS test failed or any request, parse or save step threw.
            if(!retrievedRemoteControlRoomInfoFile)
            {
                //Get local file
                LoadLocalRoomInfo(context);
            }

            // Set in every case, so code that waits on it also proceeds when the room fields were
            // left empty or unchanged.
            GlobalVars.get().RoomControlLoaded = true;
            return "";
        }
    }

    /**
     * Fills the room fields from the first Room element. A missing Room, Name or Id throws a
     * NullPointerException, which is caught and logged, leaving any fields already written and the
     * old RoomDevices in place.
     */
    private static void ProcessRemoteControlRoomInfoFile(Document document, Context context)
    {
        try {
            if(document != null) {
                //Room info
                org.w3c.dom.Element roomElement = (org.w3c.dom.Element)document.getElementsByTagName("Room").item(0);
                // getElementsByTagName searches all descendants, so this takes the first Name or
                // Id under Room in document order.
                RoomName = roomElement.getElementsByTagName("Name").item(0).getTextContent();
                RoomId = roomElement.getElementsByTagName("Id").item(0).getTextContent();

                // When HasLights or HasDimmableLights is absent, the flag keeps its previous value
                // instead of being reset; only the exact text "True" sets it to true.
                if(roomElement.getElementsByTagName("HasLights").getLength() > 0) {
                    RoomHasLights = roomElement.getElementsByTagName("HasLights").item(0).getTextContent().equals("True");
                }
                if(roomElement.getElementsByTagName("HasDimmableLights").getLength() > 0) {
                    RoomHasDimmableLights = roomElement.getElementsByTagName("HasDimmableLights").item(0).getTextContent().equals("True");
                }

                //Room devices
                RoomDevices = new ArrayList<RemoteControlDevice>();
                // Searches the whole document, so Device elements anywhere become room devices.
                NodeList roomDeviceList = document.getElementsByTagName("Device");

                if (roomDeviceList != null) {
                    for (int i = 0; i < roomDeviceList.getLength(); i++) {
                        org.w3c.dom.Element deviceElement = (org.w3c.dom.Element)roomDeviceList.item(i);

                        RemoteControl.RemoteControlDevice device = new RemoteControl.RemoteControlDevice();

                        // An id that is not a whole number or a missing child throws and ends
                        // processing, leaving RoomDevices with only the entries added so far,
                        // since the list was already replaced.
                        device.Id = Integer.parseInt( deviceElement.getElementsByTagName("Id").item(0).getTextContent() );
                        device.Name = deviceElement.getElementsByTagName("Name").item(0).getTextContent();
                        device.Type = deviceElement.getElementsByTagName("Type").item(0).getTextContent();

                        RoomDevices.add(device);
                    }
                }

                //Actuators
                NodeList actuatorsList = document.getElementsByTagName("Actuator");

                if (actuatorsList != null) {
                    for (int i = 0; i < actuatorsList.getLength(); i++) {
                        org.w3c.dom.Element actuatorElement = (org.w3c.dom.Element)actuatorsList.item(i);

                        RemoteControl.RemoteControlDevice device = new RemoteControl.RemoteControlDevice();

                        device.Id = Integer.parseInt( actuatorElement.getElementsByTagName("Id").item(0).getTextContent() );
                        device.Name = actuatorElement.getElementsByTagName("Name").item(0).getTextContent();
                        device.Type = actuatorElement.getElementsByTagName("Type").item(0).getTextContent();
                        // Marked so the room-wide broadcast skips it; the Value fields below are
                        // read only when present, and otherwise keep the 0 to 100 range with a
                        // current value of 0.
                        device.DeviceType = "actuatorcontrol";

                        if(actuatorElement.getElementsByTagName("ValueCurrent").getLength() > 0) {
                            device.ValueCurrent = Double.parseDouble(actuatorElement.getElementsByTagName("ValueCurrent").item(0).getTextContent());
                        }

                        if(actuatorElement.getElementsByTagName("ValueMin").getLength() > 0) {
                            device.ValueMin = Double.parseDouble(actuatorElement.getElementsByTagName("ValueMin").item(0).getTextContent());
                        }

                        if(actuatorElement.getElementsByTagName("ValueMax").getLength() > 0) {
                            device.ValueMax = Double.parseDouble(actuatorElement.getElementsByTagName("ValueMax").item(0).getTextContent());
                        }
                        RoomDevices.add(device);
                    }
                }
            }
        }
        catch (Exception ex) {
            Log.e("TEOSLOGGING", "REMOTE CONTROL ROOM INFO: Could not process remote control room info: " + ex.getMessage());
        }
    }

    /**
     * Any failure, including a missing cached file, is only logged, and the room fields keep
     * whatever values they had.
     */
    private static void LoadLocalRoomInfo(Context context)
    {
        try {
            Log.d("TEOSLOGGING", "REMOTE CONTROL ROOM INFO: Loading local remote control room info file");
            FileManager fileManager = new FileManager(context);
            String fileAsString = fileManager.ReadFileAsString("remotecontrolroominfo.xml");
            Document document = Helper.GetDocumentFromString(fileAsString);

            ProcessRemoteControlRoomInfoFile(document, context);
        }
        catch (Exception ex)
        {
            Log.e("TEOSLOGGING", "REMOTE CONTROL ROOM INFO: Could not load local remote control room info file");
        }
    }
}
