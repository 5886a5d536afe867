/*
 * Shows only the coins the user has marked as favorites, taken from a ticker API and filtered
 * against a favorites table in a content provider. onCreate reads the single settings row
 * (currency and percentage-change period) or seeds it, sets both spinners, then starts a load,
 * after a permission check on Android M and above. checkInternetIsOnorOff builds the request URL
 * and starts a new GetDataAsyncTask, which downloads the JSON off the UI thread, keeps favorite
 * rows and fetches their icons into its own list. onPostExecute copies that list into myDataList1
 * and attaches a fresh adapter. Each spinner change writes the setting to the row with id 1 and
 * reloads.
 */
package com.misavio.cryptomarket

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.support.annotation.RequiresApi
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.misavio.cryptomarket.Adapater.AllCoinsAdapter
import com.misavio.cryptomarket.Adapater.MyDataType
import com.misavio.cryptomarket.data.CoinsContract.CoinsEntry

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.android.synthetic.main.activity_home.*

import org.json.JSONArray

/**
 * Activity state is shared with the inner task: myDataList1, httpUrlConnection, jsonResponse and
 * the spinners are read or written by both the UI thread and GetDataAsyncTask.
 */
class FavoriteActivity : AppCompatActivity() {

    /**
     * This one list is cleared before each load, filled with the background task's result and then
     * handed to the adapter.
     */
    private lateinit var myDataList1: ArrayList<MyDataType> //ArrayList inserted from fetched data
    /**
     * Read from the "data.url" system property, falling back to the literal;
     * checkInternetIsOnorOff appends a "convert" query parameter set to the selected currency.
     */
    private val DATA_URL = System.getProperty("data.url", "https://api.coinmarketcap.com/v1/ticker/") //Url to get data from API
    /**
     * A coin's icon address is this prefix plus the coin id plus ".png".
     */
    private val IMAGE_URL = System.getProperty("image.url", "https://files.coinmarketcap.com/static/img/coins/64x64/") //URL for coins image from API

    private val TAG = "FavoriteActivity-->>" //TAG to see the app running on console

    /**
     * Unset until the first load, so the cancel call in checkInternetIsOnorOff throws on that
     * first pass; the catch logs it and loading goes on.
     */
    lateinit var getDataAsyncTask: GetDataAsyncTask //AsyncTask to fetch data from API
    /**
     * Assigned in doInBackground on the worker thread and disconnected in onPostExecute on the UI
     * thread; a newer task overwrites the same field.
     */
    lateinit var httpUrlConnection: HttpURLConnection
    /**
     * Assigned only in onPostExecute after a non-empty result, so earlier notifyDataSetChanged
     * calls throw and are swallowed by their empty catch blocks.
     */
    lateinit var allCoinsAdapter: AllCoinsAdapter //Adapter for recycler view
    /**
     * Once true, the spinner listeners go straight to checkInternetIsOnorOff instead of
     * re-checking the permission.
     */
    private var isInternetPemissionAllow = false //let know the permission is granted or not
    /**
     * Matched in onRequestPermissionsResult to tell this request from others.
     */
    val INTERNET_PERMISSION_REQ_CODE = 1234
    /**
     * Holds the body of the latest download; it is written on the worker thread and parsed right
     * after in the same doInBackground call.
     */
    var jsonResponse: String? = ""
    val ADMOB_APP_ID = "ca-app-pub-0000000000000000~0000000000"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        // The ads SDK is initialised before the banner b1 is asked to load.
        MobileAds.initialize(this, ADMOB_APP_ID)
        val adReq = AdRequest.Builder().build()
        b1.loadAd(adReq)

        myDataList1 = ArrayList()

        //set the title of activity
        supportActionBar!!.title = "Favorites"

        //initilize the textview for empty list text
        tv_empty_list.visibility = View.INVISIBLE

        //addded values to currency spinner
        var currencyArrayAdapter = ArrayAdapter.createFromResource(
            this,
            R.array.currency, R.layout.spinner_item
        )
        currencyArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        sp_currency.adapter = currencyArrayAdapter

        //added values to Percentage Change Spinner
        var percentageChangeAdapter = ArrayAdapter.createFromResource(this, R.array.percentage_change, R.layout.spinner_item)
        percentageChangeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        sp_percentage_change.adapter = percentageChangeAdapter

        //set colors to swipe refresh layout
        srl.setColorSchemeColors(
            ContextCompat.getColor(this, R.color.refresh_progress_1),
            ContextCompat.getColor(this, R.color.refresh_progress_2),
            ContextCompat.getColor(this, R.color.refresh_progress_3),
            ContextCompat.getColor(this, R.color.refresh_progress_4)
        )

        //disable swipe refresh layout
        srl.isEnabled = false

        //get values from database
        var projection = arrayOf(CoinsEntry.CURRENCY, CoinsEntry.PER_CHANGE)
        // The basic table stores one settings row; only its first row is read.
        var cursor = contentResolver.query(CoinsEntry.CONTENT_URI_BASIC, projection, null, null, null)
        if (cursor.count > 0) {
            cursor.moveToFirst()
            var currency = cursor.getString(cursor.getColumnIndex(CoinsEntry.CURRENCY))
            var per_change = cursor.getString(cursor.getColumnIndex(CoinsEntry.PER_CHANGE))
            setSpinnersValues(currency, per_change)
        } else {
            var contentValues = ContentValues()
            contentValues.put(CoinsEntry.CURRENCY, "INR")
            contentValues.put(CoinsEntry.PER_CHANGE, "24H")
            contentResolver.insert(CoinsEntry.CONTENT_URI_BASIC, contentValues)
            // With no stored row, the defaults are inserted so the spinner listeners have a row to
            // update (they update the row with id 1) and the spinners show the same defaults.
            setSpinnersValues("INR", "24H")
        }
        // Both branches reach here, so the cursor is closed whether or not a row existed.
        cursor.close()

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //check for Internet Permission
            checkForInternetPermission()
        } else {
            // Below M the permission is not requested at run time, so the flag is set directly and
            // loading starts.
            isInternetPemissionAllow = true
            checkInternetIsOnorOff()
        }

        //set a listner to track selection of item in currency spinner
        sp_currency.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Saves the chosen currency into the settings row with id 1, then reloads so prices
            // arrive in that currency.
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
                var contentValues = ContentValues()
                contentValues.put(CoinsEntry.CURRENCY, sp_currency.selectedItem.toString())
                var selection: String? = CoinsEntry.ID + "=?"
                var selectionArgs = arrayOf("1")
                var n =
                    contentResolver.update(CoinsEntry.CONTENT_URI_BASIC, contentValues, selection, selectionArgs)
                // n is the count of rows the update changed; it is only logged.
                Log.e(TAG, n.toString() + "")
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //check for Internet Permission
                    if (!isInternetPemissionAllow) {
                        checkForInternetPermission()
                    } else {
                        checkInternetIsOnorOff()
                    }
                } else {
                    isInternetPemissionAllow = true
                    checkInternetIsOnorOff()
                }
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {

            }
        }

        //set a listner to track selection of item in percentage change spinner
        sp_percentage_change.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(p0: AdapterView<*>?) {

            }

            // Saves the chosen period into the settings row with id 1, then reloads so the percent
            // field for that period is read.
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
                var contentValues = ContentValues()
                contentValues.put(CoinsEntry.PER_CHANGE, sp_percentage_change.selectedItem.toString())
                var selection: String? = CoinsEntry.ID + "=?"
                var selectionArgs = arrayOf("1")
                var n =
                    contentResolver.update(CoinsEntry.CONTENT_URI_BASIC, contentValues, selection, selectionArgs)
                Log.e(TAG, n.toString() + "")

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //check for Internet Permission
                    if (!isInternetPemissionAllow) {
                        checkForInternetPermission()
                    } else {
                        checkInternetIsOnorOff()
                    }
                } else {
                    isInternetPemissionAllow = true
                    checkInternetIsOnorOff()
                }
            }
        }
    }

    /**
     * Selects the spinner entries equal to the stored strings. The listeners are attached only
     * after onCreate calls this. An empty string skips its spinner, and a value that matches no
     * entry leaves the selection as it was.
     */
    private fun setSpinnersValues(currency: String, per_change: String) {
        if (currency.length != 0) {
            // Positions 0 through 30 are compared with no break, so if an entry appears twice the
            // later match is the one left selected.
            for (i in 0..30) {
                if (currency.equals(sp_currency.getItemAtPosition(i))) {
                    sp_currency.setSelection(i, true)
                }
            }
        }
        if (per_change.length != 0) {
            // Positions 0 through 2 of the percentage-change spinner are compared.
            for (i in 0..2) {
                if (per_change == sp_percentage_change.getItemAtPosition(i)) {
                    sp_percentage_change.setSelection(i, true)
                }
            }
        }
    }

    /**
     * Starts a fresh load. With no network it shows a message and stops the spinner; otherwise it
     * cancels any running task, empties the shown list and runs a new task on the built URL.
     */
    fun checkInternetIsOnorOff() {
        //set refreshing Swipe Refresh Layout to true
        srl.isRefreshing = true
        //check for Internet Connection
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
        // A null active network counts as not connected.
        val isConnected: Boolean = activeNetwork?.isConnectedOrConnecting == true

        if (!isConnected) {
            tv_empty_list.text = "No Internet Connection!"
            tv_empty_list.visibility = View.VISIBLE
            srl.isRefreshing = false
        } else {
            var uri = Uri.parse(DATA_URL).buildUpon()
            // For example, with "INR" selected the request ends in "?convert=INR".
            uri.appendQueryParameter("convert", sp_currency.selectedItem.toString())
            try {
                // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so an older
                // task can no longer fill the list or replace the adapter.
                getDataAsyncTask.cancel(true)
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
            //clear the data from the arraylist
            myDataList1.clear()
            try {
                allCoinsAdapter.notifyDataSetChanged()
            } catch (e: Exception) {

            }
            // A new task is built each time because an AsyncTask instance can be executed only
            // once.
            getDataAsyncTask = GetDataAsyncTask(this)
            getDataAsyncTask.execute(uri.toString())
        }
    }

    //method to check for permission -------------------------------------------------------------------------------------------------------
    @RequiresApi(Build.VERSION_CODES.M)
    fun checkForInternetPermission() {
        // When already granted this starts a load only the first time, while the flag is still
        // false; otherwise the system dialog is shown and the answer comes to
        // onRequestPermissionsResult.
        val permission = checkSelfPermission(Manifest.permission.INTERNET)
        if (permission == PackageManager.PERMISSION_GRANTED) {
            if (!isInternetPemissionAllow) {
                isInternetPemissionAllow = true
                checkInternetIsOnorOff()
            }
        } else {
            val permissions = arrayOf(Manifest.permission.INTERNET)
            requestPermissions(permissions, INTERNET_PERMISSION_REQ_CODE)
        }
    }

    //Method to track the result of permission ----------------------------------------------------------------------------------------------
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the first entry of grantResults is checked, since this request asks for one
        // permission.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == INTERNET_PERMISSION_REQ_CODE) {
            // Any result other than granted shows the explanation text instead of loading.
            if (grantResults.get(0) == PackageManager.PERMISSION_GRANTED) {
                isInternetPemissionAllow = true
                // Sets the flag before loading so later spinner changes skip the permission check.
                checkInternetIsOnorOff()
            } else {
                tv_empty_list.text = "Internet permission is required to see the data!"
                tv_empty_list.visibility = View.VISIBLE
            }
        }
    }

    //AsyncTask to fetch data from API ------------------------------------------------------------------------------------------------------
    inner class GetDataAsyncTask(var context: Context) : AsyncTask<String, Void, List<MyDataType>>() {
        /**
         * Kept as fields so onPostExecute can close them; they stay null when the body was never
         * read.
         */
        var inputStream: InputStream? = null
        var inputStreamReader: InputStreamReader? = null
        var bufferedReader: BufferedReader? = null

        /**
         * Runs on the UI thread before doInBackground: shows the refresh spinner and empties the
         * shown list.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            srl.isRefreshing = true
            myDataList1.clear()
            try {
                allCoinsAdapter.notifyDataSetChanged()
            } catch (e: Exception) {

            }
        }

        /**
         * Reads both spinners and lowercases them to build JSON field names: currency "INR" gives
         * "price_inr" and period "24H" gives "percent_change_24h". Downloads the ticker array,
         * keeps entries whose id is in the favorites table, fetches each kept coin's icon and
         * returns the rows.
         */
        override fun doInBackground(vararg params: String): List<MyDataType> {
            var per_chng = sp_percentage_change.selectedItem.toString().toLowerCase()
            var cur_chng = sp_currency.selectedItem.toString().toLowerCase()
            // Rows go into this task's own list. Only the UI thread changes myDataList1, so a
            // cancelled task that is still running adds nothing to the list on screen.
            var coinList = ArrayList<MyDataType>()
            val url = URL(params[0])
            Log.e(TAG, params[0])
            try {
                httpUrlConnection = url.openConnection() as HttpURLConnection
                httpUrlConnection.requestMethod = "GET"
                // Both the connect and the read time out after 20000 ms.
                httpUrlConnection.apply {
                    connectTimeout = 20000
                    readTimeout = 20000
                }
                httpUrlConnection.connect()
                // An exception from responseCode is logged only, and reading the body still
                // follows.
                try {
                    // On a non-200 reply this returns the empty list, so onPostExecute shows the
                    // empty-list message.
                    if (httpUrlConnection.responseCode != HttpURLConnection.HTTP_OK) {
                        Log.e(TAG, "Response code is " + httpUrlConnection.responseCode)
                        return coinList
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Exception is " + e.toString())
                }
                inputStream = httpUrlConnection.inputStream

                inputStreamReader = InputStreamReader(inputStream)

                bufferedReader = BufferedReader(inputStreamReader)

                var inputString = bufferedReader!!.readLine()

                var outPut: StringBuilder = StringBuilder()

                // Lines are joined with no separator; the JSON parser does not need the line
                // breaks.
                while (inputString != null) {
                    outPut.append(inputString)
                    inputString = bufferedReader!!.readLine()
                }

                jsonResponse = outPut.toString()
            } catch (e: Exception) {
                // A connection or read that fails (no route, timeout) gives the empty list, as a
                // non-200 reply does.
                Log.e(TAG, e.toString())
                return coinList
            }

            try {
                // A parse or field error anywhere in this block ends the loop, and the rows added
                // before it are still returned.
                var jsonArray = JSONArray(jsonResponse)
                for (i in 0..(jsonArray.length() - 1)) {
                    var jsonObject = jsonArray.getJSONObject(i)
                    var coin_id = jsonObject.getString("id")
                    var flg: Int = 0
                    var projection = arrayOf(CoinsEntry.FAV_COIN_ID)
                    // The favorites table is read again for each entry of the array, so the count
                    // of queries equals the array length.
                    var cursor: Cursor =
                        context.contentResolver.query(CoinsEntry.CONTENT_URI_FAVORITE, projection, null, null, null)
                    var fav_ary = ArrayList<String>()
                    if (cursor.count > 0) {
                        cursor.moveToFirst()
                        do {
                            var fav_id = cursor.getString(cursor.getColumnIndex(CoinsEntry.FAV_COIN_ID))
                            fav_ary.add(fav_id)
                        } while (cursor.moveToNext())
                    }
                    cursor.close()
                    // flg becomes 1 when any stored favorite id equals this coin's id; the loop
                    // does not stop early.
                    for (j in 0..(fav_ary.size - 1)) {
                        if (fav_ary.get(j).equals(coin_id)) {
                            flg = 1
                        }
                    }
                    if (flg == 1) {
                        var rank = jsonObject.getString("rank")
                        var name = jsonObject.getString("symbol")
                        // A currency with no matching "price_" field makes getString throw, which
                        // ends the loop through the outer catch.
                        var price = jsonObject.getString("price_" + cur_chng)
                        try {
                            //keep two digits after the decimal point
                            var dotIndex = price.indexOf('.')
                            // Keeps two digits after the point, e.g. "12345.6789" has the dot at
                            // 5, so characters 0 to 7 give "12345.67". With fewer than two digits
                            // after the dot, subSequence throws and the price is kept as received,
                            // as it is when there is no dot.
                            if (dotIndex >= 0) {
                                price = price.subSequence(0, (dotIndex + 3)) as String
                            }
                        } catch (e: Exception) {
                        }
                        var percentage_change = jsonObject.getString("percent_change_" + per_chng)
                        var image_url = IMAGE_URL + coin_id + ".png"
                        var img: Bitmap? = null
                        try {
                            // The icon is fetched on this worker thread; use closes the stream,
                            // and on failure img stays null while the row is still added.
                            img = URL(image_url).openConnection().inputStream.use { BitmapFactory.decodeStream(it) }
                        } catch (e: Exception) {
                            Log.e(TAG, e.toString())
                        }
                        // Rows are keyed by rank: an entry whose rank is already in coinList is
                        // dropped, so the first one wins.
                        var addItemBoolean = true
                        for (type in coinList) {
                            if (rank == type.rank) {
                                addItemBoolean = false
                                break
                            }
                        }
                        if (addItemBoolean) {
                            coinList.add(MyDataType(rank, img, coin_id, name, price, percentage_change))
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }

            return coinList
        }

        /**
         * Runs on the UI thread only for a task that was not cancelled.
         */
        override fun onPostExecute(result: List<MyDataType>) {
            super.onPostExecute(result)
            srl.isRefreshing = false

            try {
                // The closes run in order, so the first one that throws skips the rest; the catch
                // logs it.
                httpUrlConnection.disconnect()
                inputStream!!.close()
                inputStreamReader!!.close()
                bufferedReader!!.close()
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }

            // An empty result covers no favorites, a non-200 reply, a failed connection and a
            // failed parse alike, and all show the same favorites hint.
            if (result.isEmpty() || result.size == 0) {
                tv_empty_list.text =
                    "No Currency is added to favorite! For adding currency in favorite, click on currency name and press \"Add to Favorite\" Button!"
                tv_empty_list.visibility = View.VISIBLE
            } else {
                tv_empty_list.visibility = View.INVISIBLE
                // The adapter shows the shared list, so later clear() calls also empty its data.
                myDataList1.addAll(result)
                // Each successful load builds a new adapter and layout manager over myDataList1
                // rather than reusing the old ones.
                allCoinsAdapter = AllCoinsAdapter(myDataList1, context)
                rv_all_coins.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                rv_all_coins.adapter = allCoinsAdapter
            }
        }
    }
}
