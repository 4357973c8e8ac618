package com.cyreren.tmark.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.cyreren.tmark.MainActivity;
import com.cyreren.tmark.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This service is responsible for sending local notifications on a users device.
 * Checks are triggered periodically through NotificationLoopService.

 * In order to trigger the sending of local notifications, use the intent to pass through a command,
 * and relevant information. The commands that can be sent can be found in the constant list
 * below
 */
public class NotificationSendService extends Service
{
    // Variables related to the contents of the local notification
    String appname, expiremessage;

    // Commands that can be passed to the service through the "Command" intent extra
    public static final int COMMAND_ADD_PRODUCT = 0;
    /**
     * These values travel in the "Command" extra. -1 is reserved for "no command" and must not be
     * reused.
     */
    public static final int COMMAND_REMOVE_PRODUCT = 1;
    public static final int COMMAND_CHECK_LIST = 2;
    public static final int COMMAND_INIT_SERVICE = 3;
    public static final int COMMAND_REFRESH_LIST = 5;


    /**Name of the shared preferences file */
    private final String SHARED_PREFERENCES_PATH =
            "com.cyreren.tmark.service.NotificationSendService.NotificationStorage";

    // Used to hold references to the products in the notification
    List<ProductObject> notificationList = new ArrayList<>();
    /**
     * The enum constants are reached through this field as static members, so the field's value is
     * never read and may stay null.
     */
    SharedPrefID prefID;

    /**
     * Android creates services through a public no-argument constructor.
     */
    public NotificationSendService()
    {

    }

    /**
     * This method will listen for incoming intents from sources outside the service.
     * The pased in intent will contain an integer defined by the constants listed within
     * this class
     * @param intent
     * @param flags
     * @param startid
     * @return
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startid)
    {
        // Retrieves the command from the intent; a sticky restart delivers no intent
        int command = intent != null ? intent.getIntExtra("Command", -1) : -1;

        // Process any commands send through the intent
        processIntent(intent, command);
        // With START_STICKY the system may restart the service with a null intent, which
        // onStartCommand maps to command -1.
        return START_STICKY;
    }

    /**
     * Saves the notification list when the task is removed
     * @param rootIntent
     */
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        // Called when the user swipes the app away, so the list is persisted before the process
        // may be killed.
        saveListToStorage();
    }

    /**
     * Retrieve user preferences and set up notification list
     * @param intent
     */
    private void initService(Intent intent)
    {
        // Retrieve user preferences for notification text
        appname = intent.getStringExtra("appname");
        // The notification strings are read from the intent on every init. A missing extra leaves
        // the field null, and the notification is then built with empty text.
        expiremessage = intent.getStringExtra("expiremessage");

        // Load items from shared preferences into the list
        loadListFromStorage();

        // Initiate the time loop which will sleep and wake at intervals to send notifications
        initiateLoop();

        // Output user preferences to console
        Log.d("NOTIFICATIONMESSAGE", "appname: " + appname);
        Log.d("NOTIFICATIONMESSAGE", "expiremessage: " + expiremessage);
    }

    /**
     * Based on the command sent through the service, will perform relevant actions within the notification sending
     * service
     * @param intent
     * @param command
     */
    private void processIntent(Intent intent, int command)
    {
        // Will run a switch statement to determine what action is required based on the passed in command
        switch (command)
        {
            case COMMAND_ADD_PRODUCT:
                // Command received to add product to notification list
                addToNotificationList(intent);
                break;

            case COMMAND_REMOVE_PRODUCT:
                // Command received to remove product from notification list
                removeFromNotificationList(intent);
                break;

            case COMMAND_CHECK_LIST:
                // Command to output notification list values on the console
                outputList();
                break;
            case COMMAND_INIT_SERVICE:
                // Command to initialise the notification list by pulling in items from shared preferences
                // and also to store user preferences such as notification text
                initService(intent);

                break;
            case -1:
                // Default value, does nothing
                Log.d("NOTIFICATION", "no command was received, continuing with program");
                break;
            // Command values without a case, such as 4, are ignored.
            case COMMAND_REFRESH_LIST:
                // A service started after a reboot has loaded neither its texts nor its list
                if (appname == null) {
                    appname = getString(R.string.app_name);
                    expiremessage = getString(R.string.expire_message);
                    loadListFromStorage();
                }
                // Command to recheck notification contents
                checkNotificationsToSend();
                break;
        }
    }

    /**
     * Updates the notification text from the values passed in the intent
     * @param intent
     */
    private void updateStrings(Intent intent)
    {
        appname = intent.getStringExtra("appname");
        expiremessage = intent.getStringExtra("expiremessage");
    }

    /**
     * Used to check all notifications in the notification list for validity and relevance
     * based on time stamps
     */
    private void checkNotificationsToSend()
    {
        // Will create the loop which will awake and sleep at specified time intervals
        initiateLoop();
        if (this.notificationList.size() > 0)
        {
            // Create iterator of notification list
            Iterator<ProductObject> it = notificationList.iterator();


            Calendar cal = Calendar.getInstance(TimeZone.getDefault());

            // Grab current system date used for comparison against notification dates
            Date currentDate = cal.getTime();

            // Used to track whether or not an notification will be sent
            boolean hasNotificationBeenSent = false;

            // Run until no more elements exist from the iterator or notification has been sent
            while(it.hasNext() && hasNotificationBeenSent == false)
            {
                // The loop stops at the first overdue product, so at most one notification is sent
                // per check, whatever the number of overdue entries.
                ProductObject currentElement = it.next();
                // Retrieve the notification time
                Date productNotificationTime = currentElement.getNotificationTime();

                // If the current date is after the notification date
                if(currentDate.after(productNotificationTime))
                {
                    // Output values for debugging
                    currentElement.outputObjectValues("XMNOTIFICATION");

                    // Generate notification
                    sendNotification();
                    // Setting this flag ends the loop, and the same-day cleanup then runs once.
                    hasNotificationBeenSent = true;
                }
            }

            // If one or more notifications have been sent, check for other notifications
            // that can be removed based on the fact that it has happened on the same day
            if(hasNotificationBeenSent)
            {
                removeNotificationsFromSameDay(currentDate);
            }
        }
    }

    /**
     * Will start the notification loop service
     */
    private void initiateLoop()
    {
        // Starting a service that is already running delivers another onStartCommand to it rather
        // than creating a second instance.
        Intent intent = new Intent(getApplicationContext(), NotificationLoopService.class);
        startService(intent);
    }

    /**
     * This method will be responsible for removing the notification based on comparing current system time
     * to that of the notifications date. If a notification is sent on a certain day, it will remove all notifications
     * whose notification time falls on the same day or an earlier one
     * @param currentDate
     */
    private void removeNotificationsFromSameDay(Date currentDate)
    {
        if(this.notificationList.size() > 0)
        {
            Iterator<ProductObject> it = notificationList.iterator();
            SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");

            while(it.hasNext())
            {
                ProductObject currentElement = it.next();
                Date productExpiryDate = currentElement.getNotificationTime();

                // Check for dates up to the specified current date, if so remove notification
                if(day.format(productExpiryDate).compareTo(day.format(currentDate)) <= 0)
                {
                    it.remove();
                }
            }

        }
        // The list is saved even when nothing was removed or the list is empty. An empty list
        // stores a count of 0.
        saveListToStorage();
    }

    /**
     * Used to output contents of the notification list. Mainly used for debugging/status
     */
    private void outputList()
    {
        if(this.notificationList.size() <= 0)
        {
            Log.d("NOTIFICATIONLIST", "Notification list is empty");
        }
        else
        {
            Iterator<ProductObject> it = this.notificationList.iterator();
            while(it.hasNext())
            {
                ProductObject currentElement = it.next();
                currentElement.outputObjectValues("NOTIFICATIONOBJECT");
            }
        }
    }

    /**
     * Will save the notification list to local storage using shared preferences
     * This will ensure if the user exists the application, all notifications can be recovered
     */
    private void saveListToStorage()
    {
        Log.d("LOADING", "Starting save sequence");
        // Obtain reference to application context
        Context context = getApplicationContext();

        // Clears shared preference storage, preventing duplicates
        clearSharedPreferenceStorage();

        // Retrieves shared preferences and sets edit mode
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREFERENCES_PATH, Context.MODE_PRIVATE);
        // The store was cleared just before this, so keys for indexes beyond the new list size do
        // not linger. For example, shrinking from 5 to 3 entries drops the keys prefixed 3 and 4.
        SharedPreferences.Editor editor = sharedPref.edit();

        // Adds the total number of elements to shared preferences, allows for retrieval on start up
        editor.putInt(prefID.NUMBER_OF_ELEMENTS + "", notificationList.size());

        // Write each product with its index as key prefix
        for(int i = 0; i < notificationList.size(); i++)
        {
            // Obtain reference to the individual product objects within the notification list
            ProductObject currentElement = notificationList.get(i);

            // Retrieve information from product objects
            String productID = currentElement.getProductID();
            // Date.toString produces the "EEE MMM dd HH:mm:ss zzz yyyy" form with English names,
            // which loadListFromStorage parses back with Locale.ENGLISH. Both sides must change
            // together.
            String productAddTime = currentElement.getAddTime().toString();
            String productNotificationTime = currentElement.getNotificationTime().toString();
            String productExpireTime = currentElement.getExpireTime().toString();

            // Add all the information to list with index prefix
            editor.putString("" + i + prefID.PRODUCT_ID, productID);
            editor.putString("" + i + prefID.ADD_DATE, productAddTime);
            editor.putString("" + i + prefID.NOTIFICATION_TIME, productNotificationTime);
            editor.putString("" + i + prefID.EXPIRY_DATE, productExpireTime);

            // Output information for debugging
            Log.d("LOCALPREF", "Wrote " + productID + " to local preferences");
            currentElement.outputObjectValues("LOCALPREF");
        }

        // commit writes synchronously. A false result is only noted by the missing log line.
        if(editor.commit())
            Log.d("LOCALPREF", "SharedPreferences writing success");
    }

    /**
     * Will pull in shared preferences to reinitiate the notification list
     * Will be used at the start of the application, ensuring that users notifications are preserved
     */
    private void loadListFromStorage()
    {
        Log.d("LOADING", "Starting load sequence");
        // Opens reference to our saved list of notifications based on shared preferences
        SharedPreferences sharedPref = getApplicationContext()
                .getSharedPreferences(SHARED_PREFERENCES_PATH, Context.MODE_PRIVATE);

        // Will obtain initial value from shared preferences, determining how many elements we need to pull out
        int numElements = sharedPref.getInt(prefID.NUMBER_OF_ELEMENTS + "", -1);

        // If number of elements is not -1, elements exist to be retrieved
        if(numElements != -1)
        {
            // Create empty list to hold notifications
            this.notificationList = new ArrayList<>();

            // Create simple date format for retrieving date strings from shared preferences
            SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);

            // A stored count replaces the in-memory list completely. A count of 0 gives an empty
            // list, while a missing count (-1) leaves the current list untouched.
            for(int i = 0; i < numElements; i++)
            {
                // Obtains the value of our id strings
                String productID = sharedPref.getString("" + i + prefID.PRODUCT_ID, "");

                // Create temp date objects for use in parsing the string into a date object
                Date addTime = new Date();
                Date expiryTime = new Date();
                Date notificationTime = new Date();
                try
                {
                    // Convert date string to date objects. This expects exact formatting of the date string
                    addTime = sdf.parse(sharedPref.getString("" + i + prefID.ADD_DATE, ""));
                    // Parsing stops at the first failure. The dates not yet parsed keep the
                    // current time, so a bad add date also leaves the expiry and notification
                    // times at now.
                    expiryTime = sdf.parse(sharedPref.getString("" + i + prefID.EXPIRY_DATE, ""));
                    notificationTime = sdf.parse(sharedPref.getString("" + i + prefID.NOTIFICATION_TIME, ""));
                }
                catch(ParseException e)
                {
                    Log.e("LOADING", e.toString());
                }

                // Create temp product object using retrieve data to show on console
                ProductObject tempProduct = new ProductObject(productID, expiryTime, addTime, notificationTime);
                tempProduct.outputObjectValues("LOADING");
                Log.d("LOADING", "PRODUCT LOADED AND ADDED TO LIST");

                // Add product to notification list for tracking
                this.notificationList.add(tempProduct);
            }
        }
    }

    /**
     * Clears all values previously stored in shared preferences by users
     * This ensures no duplicate entries and will clear discarded products from the
     * notifications
     */
    private void clearSharedPreferenceStorage()
    {
        // Obtains reference to shared preferences
        SharedPreferences sharedPref = getApplicationContext()
                .getSharedPreferences(SHARED_PREFERENCES_PATH, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.clear();
        editor.commit();
    }

    /**
     * This method will actually generate and send the notification to the user of the
     * application
     */
    private void sendNotification()
    {
        // Obtains notification manager and initiates notification
        NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                .getSystemService(NOTIFICATION_SERVICE);


        // Creates notification using method
        notificationManager.notify(0, makeNotification());
        // The fixed id 0 makes each new notification replace the previous one instead of stacking.
        Log.d("NOTIFICATIONLIST", "Local notification sent to device");

        // Save the notification list after sending
        saveListToStorage();
    }

    /**
     * Will add the product information stored from the intent into a product object
     * Note that currently, this method does nothing with the addTime date format
     * @param intent
     */
    private void addToNotificationList(Intent intent)
    {
        // Date format for the add timestamp
        SimpleDateFormat addTime = new SimpleDateFormat("MMM dd HH:mm:ss z yyyy", Locale.getDefault());

        // Create new product object which will hold our values for tracking
        ProductObject tempProduct = new ProductObject(intent.getStringExtra("ProductID"), (java.util.Date) intent.getSerializableExtra
                ("ExpireTime"), (java.util.Date) intent.getSerializableExtra("AddTime"));

        // Add to notification list for future reference
        this.notificationList.add(tempProduct);

        // The same ProductID can be added more than once. Each addition is a separate entry.
        tempProduct.outputObjectValues("NOTIFICATIONADD");

        saveListToStorage();
    }

    /**
     * Will remove the desired product from the notification list
     * No further notifications will be sent for the product
     * @param intent
     */
    private void removeFromNotificationList(Intent intent)
    {
        // Create iterator to scan through list
        Iterator<ProductObject> iterator = this.notificationList.iterator();

        // Retrieve product id from intent
        String productIDToRemove = intent.getStringExtra("ProductID");

        // Check all elements in the list
        while(iterator.hasNext())
        {
            ProductObject currentElement = iterator.next();

            // Compare the product id of current object to that of product to remove
            if(currentElement.getProductID().equals(productIDToRemove))
            {
                try
                {
                    // Remove from list
                    iterator.remove();
                }
                catch(Exception e)
                {
                    Log.e("NOTIFICATIONLIST", "Product not found on notifications");
                    e.printStackTrace();
                }
                Log.d("NOTIFICATIONLIST", "Product Removed from notifications" + productIDToRemove);
                saveListToStorage();
                // Only the first matching entry is removed, so duplicates of the same ID stay in
                // the list.
                return;
            }
            else
            {
                // Current product does not match the id to remove
                Log.d("NOTIFICATIONLIST", "Product not found in notification queue id: " + currentElement.getProductID() + " " +
                        "ID to remove " + productIDToRemove);
            }
        }
        // The list is saved even when no entry matched.
        saveListToStorage();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        // This is a started service only. Returning null rejects binding.
        return null;
    }

    private Notification makeNotification() {
        Intent mNotificationIntent = new Intent(this, MainActivity.class);

        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and clears the activities
        // above it instead of stacking a new one.
        mNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with request code 0 before
        // creating this one.
        PendingIntent pi = PendingIntent.getActivity(this, 0, mNotificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this);
        b.setContentTitle(appname);
        b.setContentText(expiremessage);
        b.setSmallIcon(R.drawable.logo);
        b.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));
        b.setContentIntent(pi);
        b.setStyle(new NotificationCompat.BigTextStyle().bigText(expiremessage));
        // Tapping the notification dismisses it.
        b.setAutoCancel(true);
        return b.build();
    }


    /**
     * Product objects for use in local notifications
     * Tracks a products id, expire date and add date
     */
    public class ProductObject
    {
        private String productID;
        private Date expireTime;
        private Date addTime;
        private Date notificationTime;

        /**
         * Default product constructor, calculates the notification time which is set to 4 days
         * before expiry.
         * @param _productID
         * @param _expireTime
         * @param _addTime
         */
        public ProductObject(String _productID, Date _expireTime, Date _addTime)
        {
            Log.d("PRODUCTTIME", "Expire: " + _expireTime);
            Log.d("PRODUCTTIME", "Add Time: " + _addTime);

            this.productID = _productID;
            this.expireTime = _expireTime;
            this.addTime = _addTime;

            this.notificationTime = (Date)this.expireTime.clone();
            // The date is cloned first so that expireTime is not changed. setDate rolls across
            // month boundaries and keeps the time of day. For example, an expiry of 3 March gives
            // a notification on 27 February in a non-leap year. _expireTime must not be null.
            this.notificationTime.setDate(this.notificationTime.getDate() - 4);

            Log.d("PRODUCTTIME", "Expire: " + _expireTime + "Prod: " + this.expireTime);
            Log.d("PRODUCTTIME", "Add Time: " + _addTime + "Prod: " + this.addTime);
        }

        /**
         * Non default given notification time. Notification time will be explicitly given in
         * constructor
         * @param _productID
         * @param _expiretime
         * @param _addTime
         * @param _notificationTime
         */
        public ProductObject(String _productID, Date _expiretime, Date _addTime, Date _notificationTime)
        {
            this.productID = _productID;
            this.expireTime = _expiretime;
            this.addTime = _addTime;
            this.notificationTime = _notificationTime;

            this.outputObjectValues("NOTIFICATIONADD2");
        }

        /**
         * Get the products id
         * @return - a string containing a products id
         */
        public String getProductID()
        {
            return this.productID;
        }

        /**
         * Get the notification time
         * @return - a date object containing the notification time
         */
        public java.util.Date getNotificationTime()
        {
            return this.notificationTime;
        }

        /**
         * Get the expiry time of the product
         * @return - a date object containing the expiry time
         */
        public java.util.Date getExpireTime()
        {
            return this.expireTime;
        }

        /**
         * Get the add time of the product object
         * @return - a date object containing the add time
         */
        public java.util.Date getAddTime()
        {
            return this.addTime;
        }

        /**
         * Will output value of the product object to the console based on the passed in log tag
         * @param logTag
         */
        public void outputObjectValues(String logTag)
        {
            Log.d(logTag, "ProductID: " + this.productID);
            // expireTime and addTime must not be null here, because getTime is called on both.
            Log.d(logTag, "Expire Time: " + expireTime + " (ms): " + expireTime.getTime());
            Log.d(logTag, "Product add time: " + addTime + "(ms): " + addTime.getTime());
            Log.d(logTag, "Notification time: " + this.notificationTime);
        }
    }

    /**
     * Shared Preference ID's used to relate to information
     * stored within the local products objects.
     */
    public enum SharedPrefID
    {
        /**
         * These names are part of the storage keys, built as index plus name, such as
         * "0PRODUCT_ID" and "NUMBER_OF_ELEMENTS". Renaming a constant makes earlier saved entries
         * unreadable. Reordering does not matter because the name is used, not the ordinal.
         */
        PRODUCT_ID,
        ADD_DATE,
        EXPIRY_DATE,
        NUMBER_OF_ELEMENTS,
        NOTIFICATION_TIME
    }
}
