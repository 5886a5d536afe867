/*
 * Shows a list of coin market rows fetched from a JSON ticker endpoint, with banner and
 * interstitial ads around it. Two spinners choose the quote currency and the percent-change
 * period. onCreate restores those two choices from a single settings row in a content provider,
 * inserting INR and 24H when none exists, and each spinner change writes its value back and starts
 * a reload. Every load passes through checkInternetIsOnorOff, which cancels any running
 * GetDataAsyncTask, empties the shared myDataList1 and starts a fresh task; on API 23 and later
 * the first load waits for checkForInternetPermission or the permission result. The task parses
 * rows and downloads each icon off the UI thread, then onPostExecute fills myDataList1 and
 * attaches a new adapter.
 */
package com.misavio.cryptomarket

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.support.annotation.RequiresApi
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.misavio.cryptomarket.Adapater.AllCoinsAdapter
import com.misavio.cryptomarket.Adapater.MyDataType
import com.misavio.cryptomarket.data.CoinsContract.CoinsEntry

import kotlinx.android.synthetic.main.activity_home.*

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayList

import org.json.JSONArray

/**
 * Deprecation warnings are suppressed for the whole class, which covers the AsyncTask and
 * activeNetworkInfo calls below.
 */
@Suppress("DEPRECATION")
class HomeActivity : AppCompatActivity() {

    /**
     * Both base addresses can be replaced through the system properties data.url and image.url,
     * and the defaults are used otherwise; IMAGE_URL gets the coin id and .png appended for each
     * row.
     */
    private val DATA_URL = System.getProperty("data.url", "https://api.coinmarketcap.com/v1/ticker/")
    private val IMAGE_URL = System.getProperty("image.url", "https://files.coinmarketcap.com/static/img/coins/64x64/")
    private val TAG = "HomeActivity-->>"
    /**
     * Set once a load has been allowed to start. checkForInternetPermission starts a load only
     * while this is false, so a resume with it already true does not fetch again. The favorites
     * menu resets it, so returning to this screen reloads.
     */
    private var isInternetPemissionAllow = false
    /**
     * Both stay unassigned until the first load and the first result. Code that touches them
     * before then relies on its surrounding try/catch to absorb the uninitialized-property
     * exception.
     */
    lateinit var getDataAsyncTask: GetDataAsyncTask
    lateinit var allCoinsAdapter: AllCoinsAdapter
    /**
     * Assigned on the background thread in doInBackground and disconnected on the UI thread in
     * onPostExecute.
     */
    lateinit var httpUrlConnection: HttpURLConnection
    /**
     * The adapter is built over this same list object, so adding to it or clearing it changes what
     * the adapter holds.
     */
    private lateinit var myDataList1: ArrayList<MyDataType>
    val INTERNET_PERMISSION_REQ_CODE = 1234
    /**
     * Holds the last raw response body and is overwritten by each successful request.
     */
    var jsonResponse: String? = ""
    val ADMOB_APP_ID = "ca-app-pub-0000000000000000~0000000000"
    lateinit var interstitialAd : InterstitialAd

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu,menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Only the favorites item is acted on; every item still returns the superclass result.
        when(item!!.itemId){
            R.id.favorite_menu->{
            try {
                getDataAsyncTask.cancel(true)
            }
            catch (e : Exception){
                Log.e(TAG,e.toString())
            }
            // Clearing the list here empties the shared list before leaving the screen. With the
            // flag reset, onResume checks the permission again and starts the load once more.
            myDataList1.clear()
            isInternetPemissionAllow = false
            // When the interstitial is ready, FavoriteActivity is opened from its onAdClosed
            // listener instead, so the screen changes only after the ad is dismissed.
            if (interstitialAd.isLoaded){
                interstitialAd.show()
            }
            else {

                val i = Intent(this, FavoriteActivity::class.java)
                startActivity(i)
            }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)


        //Admob Code Here..........................................................
        MobileAds.initialize(this,ADMOB_APP_ID)
        val bannerAdRequest = AdRequest.Builder().build()
        b1.loadAd(bannerAdRequest)


        interstitialAd = InterstitialAd(this)
        interstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        val adRequest = AdRequest.Builder().build()
        interstitialAd.loadAd(adRequest)

        // Opening favorites here completes the navigation that the menu handler defers while an ad
        // is shown.
        interstitialAd.adListener = object : AdListener(){
            override fun onAdClosed() {
                val i = Intent(this@HomeActivity,FavoriteActivity::class.java)
                startActivity(i)
            }
        }

        // Created before any listener or load can run, because every load path clears this list
        // first.
        myDataList1 = ArrayList<MyDataType>()
        val currencySpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.currency, R.layout.spinner_item)
        currencySpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        sp_currency.adapter = currencySpinnerAdapter

        val percentChangeSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.percentage_change, R.layout.spinner_item)
        percentChangeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        sp_percentage_change.adapter = percentChangeSpinnerAdapter

        srl.setColorSchemeColors(
                ContextCompat.getColor(this, R.color.refresh_progress_1),
                ContextCompat.getColor(this, R.color.refresh_progress_2),
                ContextCompat.getColor(this, R.color.refresh_progress_3),
                ContextCompat.getColor(this, R.color.refresh_progress_4))

        // The pull gesture is switched off, so the indicator only shows while code sets
        // isRefreshing during a load.
        srl.isEnabled = false

        // The basic table is used as one settings row: its currency and period restore the
        // spinners, and an empty table gets INR and 24H inserted and selected.
        val projection = arrayOf(CoinsEntry.CURRENCY,CoinsEntry.PER_CHANGE)
        val cursor = contentResolver.query(CoinsEntry.CONTENT_URI_BASIC,projection,null,null,null)

        if (cursor.count > 0) {
            cursor.moveToFirst()
           val currency =  cursor.getString(cursor.getColumnIndex(CoinsEntry.CURRENCY))
           val preChange  = cursor.getString(cursor.getColumnIndex(CoinsEntry.PER_CHANGE))
            setSpinnersValues(currency,preChange)
        }
        else
        {
            val cv = ContentValues()
            cv.put(CoinsEntry.CURRENCY,"INR")
            cv.put(CoinsEntry.PER_CHANGE,"24H")
            contentResolver.insert(CoinsEntry.CONTENT_URI_BASIC,cv)
            setSpinnersValues("INR","24H")
        }
        cursor.close()

        tv_empty_list.visibility = View.INVISIBLE

        sp_currency.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            // Stores the chosen currency in the settings row with ID 1, then reloads. On API 23
            // and later the first call goes through the permission check and later calls reload
            // directly; older versions need no runtime check and set the flag themselves.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val updateCV = ContentValues()
                updateCV.put(CoinsEntry.CURRENCY,sp_currency.selectedItem.toString())
                val selection = "${CoinsEntry.ID}=?"
                val selectArg = arrayOf("1")
                val n = contentResolver.update(CoinsEntry.CONTENT_URI_BASIC,updateCV,selection,selectArg)
                Log.e(TAG,"$n")

                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                    if (!isInternetPemissionAllow)
                        checkForInternetPermission()
                    else
                        checkInternetIsOnorOff()
                }
                else{
                    isInternetPemissionAllow = true
                    checkInternetIsOnorOff()
                }

            }
        }

        sp_percentage_change.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            // Same flow as the currency listener, applied to the percent-change period column.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val updateCV = ContentValues()
                updateCV.put(CoinsEntry.PER_CHANGE,sp_percentage_change.selectedItem.toString())
                val selection = "${CoinsEntry.ID}=?"
                val selectArg = arrayOf("1")
                val n = contentResolver.update(CoinsEntry.CONTENT_URI_BASIC,updateCV,selection,selectArg)
                Log.e(TAG,"$n")
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                    if (!isInternetPemissionAllow)
                        checkForInternetPermission()
                    else
                        checkInternetIsOnorOff()
                }
                else{
                    isInternetPemissionAllow = true
                    checkInternetIsOnorOff()
                }
            }
        }

    }
    /**
     * Selects the spinner entry whose text equals the stored value by scanning fixed positions
     * 0..30 for currency and 0..2 for the period. An empty string leaves that spinner unchanged.
     * For example, a stored 24H selects whichever of the three period entries reads 24H.
     */
    private fun setSpinnersValues(currency: String, preChange: String) {
        if (!currency.isEmpty()) {
            for (i in 0..30) {
                if (currency == sp_currency.getItemAtPosition(i)) {
                    sp_currency.setSelection(i,true)
                }
            }
        }
        if (!preChange.isEmpty()) {
            for (i in 0..2) {
                if (preChange == sp_percentage_change.getItemAtPosition(i)) {
                    sp_percentage_change.setSelection(i,true)
                }
            }
        }
    }

    /**
     * Every resume goes through the permission path. On API 23 and later a load starts only while
     * the flag is still false, as after startup or after returning from favorites.
     */
    override fun onResume() {
        super.onResume()
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            checkForInternetPermission()
        }
        else{
            isInternetPemissionAllow = true
            checkInternetIsOnorOff()
        }
    }

    /**
     * Turns on the refresh indicator, then either reports that there is no connection or starts a
     * fresh task. With currency INR, the request becomes DATA_URL with convert=INR added as a
     * query parameter.
     */
    fun checkInternetIsOnorOff(){
        srl.isRefreshing = true
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        val isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting
        if (!isConnected){
            tv_empty_list.text = "No Internet Connection!"
            tv_empty_list.visibility = View.VISIBLE
            srl.isRefreshing = false
        }
        else{
            val builtUri = Uri.parse(DATA_URL).buildUpon()
            builtUri.appendQueryParameter("convert",sp_currency.selectedItem.toString())
            // Cancelling the previous task keeps two loads from running at once. On the first load
            // the property is still unassigned, and the exception is only logged.
            try {
                getDataAsyncTask.cancel(true)
            }
            catch (e : Exception){
                Log.e(TAG,e.toString())
            }
            myDataList1.clear()
            try{
                allCoinsAdapter.notifyDataSetChanged()
            }
            catch (e : Exception){

            }
            // An AsyncTask instance can execute only once, so each load creates a new one.
            getDataAsyncTask = GetDataAsyncTask(this)
            getDataAsyncTask.execute(builtUri.toString())
        }

    }


    @RequiresApi(Build.VERSION_CODES.M)
    fun checkForInternetPermission(){
        // If the permission is granted, a load starts only when none has been allowed yet.
        // Otherwise the user is asked, and onRequestPermissionsResult continues the flow.
        val STATUS = checkSelfPermission(Manifest.permission.INTERNET)
        if (STATUS == PackageManager.PERMISSION_GRANTED) {
           if (!isInternetPemissionAllow) {
               isInternetPemissionAllow = true
               checkInternetIsOnorOff()
           }
        }
        else{
            requestPermissions(arrayOf(Manifest.permission.INTERNET),INTERNET_PERMISSION_REQ_CODE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == INTERNET_PERMISSION_REQ_CODE){
            // The first result is taken as the answer for the single INTERNET permission
            // requested.
            val permResult = grantResults[0]
            if (permResult==PackageManager.PERMISSION_GRANTED){
                isInternetPemissionAllow = true
                checkInternetIsOnorOff()
            }
            else {
                tv_empty_list.text = "Internet permission is required to see the data!"
                tv_empty_list.visibility = View.VISIBLE
            }
        }
    }

    /**
     * As an inner class it reads the spinners, the shared list and the views of the enclosing
     * activity directly.
     */
    inner class GetDataAsyncTask(var context: Context): AsyncTask<String,Void,List<MyDataType>>(){

        /**
         * These are opened only on a 200 response and closed in onPostExecute.
         */
        var bufferedReader : BufferedReader? = null
        var inputStream : InputStream? = null
        var inputStreamReader : InputStreamReader? = null

        override fun doInBackground(vararg params: String): List<MyDataType> {
            // The lowercased selections pick the JSON keys: currency INR and period 24H read
            // price_inr and percent_change_24h from each object.
            val per_chng = sp_percentage_change.selectedItem.toString().toLowerCase()
            val cur_chng = sp_currency.selectedItem.toString().toLowerCase()
            // Rows go into this task's own list. Only the UI thread changes myDataList1, so a
            // cancelled task that is still running adds nothing to the list on screen.
            val coinList = ArrayList<MyDataType>()
            val url = URL(params[0])
            Log.e(TAG,params[0])
            try {
                httpUrlConnection = url.openConnection() as HttpURLConnection
                httpUrlConnection.requestMethod = "GET"
                // Connecting and reading each give up after 20 seconds.
                httpUrlConnection.connectTimeout = 20000
                httpUrlConnection.readTimeout = 20000
                httpUrlConnection.connect()
                // On a non-200 response no body is read, so the list returned is empty.
                if (httpUrlConnection.responseCode!=HttpURLConnection.HTTP_OK){
                    Log.e(TAG,"Response code is ${httpUrlConnection.responseCode}")
                }
                else{
                    inputStream = httpUrlConnection.inputStream
                    inputStreamReader = InputStreamReader(inputStream)
                    bufferedReader = BufferedReader(inputStreamReader)
                    var line: String? = bufferedReader!!.readLine()
                    val stringBuilder = StringBuilder()
                    while (line!=null){
                        stringBuilder.append(line)
                        line = bufferedReader!!.readLine()
                    }
                    jsonResponse = stringBuilder.toString()
                    Log.e(TAG,jsonResponse)
                    try {
                        // A missing key or malformed JSON stops parsing at that point. Rows
                        // already added are kept and returned.
                        val jsonArray = JSONArray(jsonResponse)
                        for (i in 0..jsonArray.length()-1){
                            val jsonObject = jsonArray.getJSONObject(i)
                            val rank1 = jsonObject.getString("rank")
                            val id1 = jsonObject.getString("id")
                            val symbol1 = jsonObject.getString("symbol")
                            var price1 = jsonObject.getString("price_$cur_chng")
                            // Keep at most two digits after the decimal point
                            try {
                                // Example: 1234.56789 has its dot at index 4, so characters 0..6
                                // give 1234.56. With fewer than two digits after the dot, as in
                                // 0.5, the end index passes the string length, the call throws,
                                // and the price stays as received.
                                val dotIndex = price1.indexOf('.')
                                if (dotIndex >= 0) {
                                    price1 = price1.subSequence(0,dotIndex+3) as String
                                }
                            }
                            catch (e:Exception){

                            }
                            val percentage_change1 = jsonObject.getString("percent_change_$per_chng")
                            val imageUrl = IMAGE_URL+id1+".png"
                            var img : Bitmap? = null
                            try {
                                // Icons are fetched one per row, one after another on this thread.
                                // A failed download leaves img null, and the row is still added.
                                img = URL(imageUrl).openConnection().getInputStream().use { BitmapFactory.decodeStream(it) }
                            }
                            catch (e:Exception){
                                Log.e(TAG,e.toString())
                            }


                            coinList.add(MyDataType(rank1,img,id1,symbol1,price1,percentage_change1))
                            Log.e(TAG,"${coinList.size}")

                        }
                    }
                    catch (e:Exception){
                        Log.e(TAG,e.toString())
                    }
                }
            }
            catch (e:Exception){
                // A connection or read that fails (no route, timeout) leaves the list without rows.
                Log.e(TAG,e.toString())
            }
            return coinList
        }

        /**
         * Runs on the UI thread before the background work, so the list is emptied and the adapter
         * notified before any new rows arrive.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            srl.isRefreshing = true
            myDataList1.clear()
            try{
                allCoinsAdapter.notifyDataSetChanged()
            }
            catch (e:Exception){

            }
        }

        override fun onPostExecute(result: List<MyDataType>) {
            super.onPostExecute(result)
            // On the non-200 path the streams were never opened, so the first null !! throws after
            // disconnect, and the catch logs it.
            try {
                httpUrlConnection.disconnect()
                inputStream!!.close()
                inputStreamReader!!.close()
                bufferedReader!!.close()
            }
            catch (e:Exception){
                Log.e(TAG,e.toString())
            }
            srl.isRefreshing = false
            // The adapter shows the shared list, so later clear() calls also empty its data.
            myDataList1.addAll(result)
            // A new adapter and layout manager are attached on every result rather than notifying
            // the existing adapter.
            allCoinsAdapter = AllCoinsAdapter(myDataList1,context)
            rv_all_coins.layoutManager = LinearLayoutManager(context,LinearLayoutManager.VERTICAL,false)
            rv_all_coins.adapter = allCoinsAdapter
        }
    }
}
