package se.av.buller.remote

import android.app.Activity
import android.content.Context
import android.os.Build
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.io.IOException
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import se.av.buller.CalibratedDevice
import se.av.buller.R
import timber.log.Timber

/**
 * Read and write data to the central calibration repository in Firebase.
 */
class FirebaseHelper private constructor() {
    /**
     * Main entry point for Firebase helpers.
     */
    val database: FirebaseDatabase = FirebaseDatabase.getInstance()

    /**
     * How to address the portion of the tree that we are working around.
     */
    val dbRef: DatabaseReference = database.getReference("Android")

    /**
     * How to access the firebase authorization system.
     */
    var auth: FirebaseAuth = FirebaseAuth.getInstance()

    val loggedInUser: String = "calibration-admin@accounts.example"
    private val DEVICE_TAG = "device"
    private val CALIBRATION_VALUES_TAG = "calibration-values"
    private val DEVICE_DESCRIPTION_TAG = "device-description"
    private val CALIBRATION_VALUE_TAG = "calibration-value"

    fun authenticate(
        activity: Activity,
        password: String,
        onSuccess: (FirebaseUser?) -> Unit,
        onError: (Throwable?) -> Unit
    ) {
        auth.signInWithEmailAndPassword(loggedInUser, password)
            .addOnCompleteListener(activity, object :
                OnCompleteListener<AuthResult> {
                // The listener is tied to the activity, so neither callback runs if the activity
                // stops before sign-in completes.
                override fun onComplete(task: Task<AuthResult>) {
                    if (task.isSuccessful) {
                        Timber.d("signInWithEmail:success")
                        // Success reports the current signed-in user rather than the user carried
                        // by the result.
                        val user = auth.currentUser
                        onSuccess(user)
                    } else {
                        Timber.e(task.exception, "signInWithEmail:failure")
                        onError(task.exception)
                    }
                }
            })
    }

    fun logout() {
        auth.signOut()
    }

    val isLoggedIn: Boolean
        get() {
            val currentUser: FirebaseUser? = auth.currentUser
            // This is false when nobody is signed in or the email differs, and the comparison is
            // case-sensitive.
            return currentUser?.email.equals(loggedInUser)
        }

    /**
     * Parse the named XML and transmit it to Firebase for archival.
     * @param context An Android context we can use to read the XML.
     * @throws IOException Can't open the resource?
     * @throws XmlPullParserException Can't parse as XML?
     */
    @Throws(IOException::class, XmlPullParserException::class)
    fun migrateNamedXml(context: Context) {
        val parser = context.resources.getXml(R.xml.calibration_values_named)
        try {
            var eventType = parser.eventType
            var name: String?
            var text = ""
            var map = HashMap<String, String?>()
            var deviceName = ""
            while (eventType != XmlPullParser.END_DOCUMENT) {
                name = parser.name
                when (eventType) {
                    XmlPullParser.START_TAG -> if (name == DEVICE_TAG) {
                        map = HashMap()
                        // The device name is the first attribute of the device tag, whatever that
                        // attribute is called.
                        deviceName = parser.getAttributeValue(0)
                    }
                    // Only the most recent text event is kept, and each closing tag below reads it as
                    // that element's content.
                    XmlPullParser.TEXT -> text = parser.text
                    XmlPullParser.END_TAG -> if (name == DEVICE_DESCRIPTION_TAG) {
                        map[DEVICE_DESCRIPTION_TAG] = text
                    } else if (name == CALIBRATION_VALUE_TAG) {
                        map[CALIBRATION_VALUE_TAG] = text
                    } else if (name == DEVICE_TAG) {
                        // A device is written only if it had a calibration value; its description may
                        // still be null.
                        val s = map[CALIBRATION_VALUE_TAG]
                        if (s != null) {
                            // Non-numeric text throws here, which stops the migration after the
                            // earlier devices have already been written.
                            val aMic = CalibratedDevice(s.toFloat(), true, map[DEVICE_DESCRIPTION_TAG])
                            Timber.d("migrateNamedXml: $deviceName: $aMic")
                            // The same record goes under both the preliminary and the final branch.
                            writeCalibrationRecord(
                                deviceName,
                                aMic,
                                CalibrationType.preliminary
                            )
                            writeCalibrationRecord(
                                deviceName,
                                aMic,
                                CalibrationType.final
                            )
                        }
                    }
                }
                eventType = parser.next()
            }
        } finally {
            parser.close()
        }
    }

    fun writeCalibrationRecord(
        deviceId: String,
        rec: CalibratedDevice,
        type: CalibrationType
    ) {
        // The path is Android/devices/<type>/<deviceId>. listenForDevice watches the literal
        // "final" branch, so the two only meet if the final type prints as "final".
        dbRef.child("devices")
            .child(type.toString())
            .child(deviceId)
            .setValue(rec)
    }

    /**
     * The user-visible identity string for this device.
     * @return A two-part name, brand followed by model.
     */
    val myDeviceDescription: String
        get() {
            val manufacturer: String = Build.MANUFACTURER
            val model: String = Build.MODEL
            // The check is case-sensitive: "Acme" with "Acme X1" gives "Acme X1", and "acme" with
            // "Phone 2" gives "Acme Phone 2".
            return if (model.startsWith(manufacturer)) {
                model.capitalize()
            } else {
                manufacturer.capitalize() +
                        " " +
                        model
            }
        }

    /**
     * A somewhat better identify string, used as an index into the
     * calibration repository.
     *
     * @return The Product field.
     */
    val myDeviceId: String
        get() {
            return Build.PRODUCT
        }

    /**
     * The record is stored under this device's product key in the final branch, which is what
     * listenForDevice watches.
     */
    fun confirmCalibration(cal: CalibratedDevice) {
        writeCalibrationRecord(myDeviceId, cal, CalibrationType.final)
    }

    /**
     * Attach a listener to ease us over our calibration bump.
     * @param deviceId The remote key that we're interested in.
     * @param isCalibrating Currently unused.
     * @param onSuccess called when we have the new values from Firebase.
     */
    fun listenForDevice(
        deviceId: String, isCalibrating: Boolean,
        onSuccess: (CalibratedDevice?) -> Unit,
        onError: (DatabaseError?) -> Unit
    ) {
        // Look for updates on the finalized value.
        val ref = dbRef.child("devices")
            .child("final")
            .child(deviceId)
        // Any earlier listener is dropped first, so only one set of callbacks is active at a time.
        stopListening()
        Timber.d("listenForDevice on $ref")
        // This fires once with the current value, then again on every change until stopListening
        // runs.
        listenerRef = ref
        listener = ref.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                Timber.d("onDataChange: dataSnapshot.getValue() ${dataSnapshot.value}")
                // The value is null when nothing is stored at the key, so onSuccess must accept
                // null.
                val aMic: CalibratedDevice? = dataSnapshot.getValue(CalibratedDevice::class.java)
                Timber.d("listenForDevice: Got $aMic")
                onSuccess(aMic)
            }

            override fun onCancelled(databaseError: DatabaseError) {
                Timber.e(databaseError.toException(), "onCancelled: ${databaseError.details}")
                onError(databaseError)
            }
        })
    }

    var listener: ValueEventListener? = null
    private var listenerRef: DatabaseReference? = null

    /**
     * Clean up after checking in on a new calibration value
     */

    fun stopListening() {
        if (listener != null) {
            listenerRef?.removeEventListener(listener!!)
            listener = null
        }
    }
    companion object {

        @Volatile
        private var INSTANCE: FirebaseHelper? = null

        /**
         * Fetch a reference to the singleton helper object
         * @return The helper object.
         */
        @JvmStatic
        val instance: FirebaseHelper
            get() {
                var helper = INSTANCE
                if (helper == null) {
                    // The helper is created on first access and reused after that.
                    helper = FirebaseHelper()
                    INSTANCE = helper
                }
                return helper
            }
    }
}
