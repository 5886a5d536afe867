/*
 * Feeds a RecyclerView with one card per coin in myDataList, showing its rank, icon, id, symbol,
 * price and percentage change. Each bind also reads the chosen display currency from the coins
 * content provider and turns it into a prefix for the price. Tapping a card opens a dialog that
 * writes to the favorites table through the same provider. The host context decides the dialog's
 * action: inside FavoriteActivity the button removes the coin, anywhere else it adds it.
 */
package com.misavio.cryptomarket.Adapater

import android.app.AlertDialog
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.misavio.cryptomarket.FavoriteActivity
import com.misavio.cryptomarket.R
import com.misavio.cryptomarket.data.CoinsContract

/**
 * The context given here is handed to every view holder; it is used for provider queries, string
 * and colour lookups, dialogs and toasts.
 */
class AllCoinsAdapter(var myDataList : List<MyDataType>, var context : Context): RecyclerView.Adapter<AllCoinsAdapter.AllCoinsViewHolder>() {
    /**
     * Shared by all rows and overwritten on each bind. Every branch of the currency lookup below
     * assigns it before the price text reads it, so the lateinit read never meets an unset value.
     */
    lateinit var symbol : String

    override fun onBindViewHolder(holder: AllCoinsViewHolder?, position: Int) {
        // Asserts a non-null holder, because the holder is always the one created by
        // onCreateViewHolder.
        holder!!.bindViews(myDataList.get(position))
    }

    override fun getItemCount(): Int {
         return myDataList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): AllCoinsAdapter.AllCoinsViewHolder? {
        // Inflating with attachToRoot false lets the RecyclerView attach the row itself, while the
        // parent still supplies the layout params.
        val view = LayoutInflater.from(parent!!.context)
                .inflate(R.layout.single_list_item,parent,false)
        return AllCoinsViewHolder(view,context)
    }


    /**
     * Being an inner class gives the holder access to the adapter's shared symbol field. Its own
     * context parameter shadows the adapter's, though both receive the same object.
     */
    inner class AllCoinsViewHolder(var view: View,var context: Context) : RecyclerView.ViewHolder(view){



        fun bindViews(myDataType: MyDataType){
            var rankView = view.findViewById<TextView>(R.id.tv_rank)
            rankView.text = myDataType.rank

            if(myDataType.image != null){
                view.findViewById<ImageView>(R.id.iv_symbol).setImageBitmap(myDataType.image)
                // A recycled row may have hidden the icon for an earlier coin.
                view.findViewById<ImageView>(R.id.iv_symbol).visibility = ImageView.VISIBLE
            }else{
                view.findViewById<ImageView>(R.id.iv_symbol).visibility = ImageView.GONE
            }

            var idView=view.findViewById<TextView>(R.id.tv_id)
            // capitalize only upper-cases the first character, so an id of "bitcoin" is shown as
            // "Bitcoin".
            idView.text = myDataType.id.capitalize()

            var symbolView=view.findViewById<TextView>(R.id.tv_symbol)
            symbolView.text = "("+myDataType.symbol+")"

            val projection = arrayOf(CoinsContract.CoinsEntry.CURRENCY,
                                        CoinsContract.CoinsEntry.PER_CHANGE)
            // Queries the provider on every bind, with no selection, to fetch the stored display
            // currency.
            val cursor = context.contentResolver
                    .query(CoinsContract.CoinsEntry.CONTENT_URI_BASIC,
                            projection,
                            null,
                            null,
                            null)

            // Only the first row's CURRENCY value is used; any further rows are ignored.
            cursor.moveToFirst()
            var curr : String? = cursor.getString(cursor.getColumnIndex(CoinsContract.CoinsEntry.CURRENCY))
            cursor.close()

            if(curr != null){
                // Maps a currency code to its string resource. A code not listed here, or a null
                // value, leaves symbol empty, and the price is then shown with only a leading
                // space.
                when(curr){
                    "AUD"-> symbol = context.resources.getString(R.string.AUD)
                    "BRL"-> symbol = context.resources.getString(R.string.BRL)
                    "CAD"-> symbol = context.resources.getString(R.string.CAD)
                    "CHF"-> symbol = context.resources.getString(R.string.CHF)
                    "CLP"-> symbol = context.resources.getString(R.string.CLP)
                    "CNY"-> symbol = context.resources.getString(R.string.CNY)
                    "CZK"-> symbol = context.resources.getString(R.string.CZK)
                    "DKK"-> symbol = context.resources.getString(R.string.DKK)
                    "EUR"-> symbol = context.resources.getString(R.string.EUR)
                    "GBP"-> symbol = context.resources.getString(R.string.GBP)
                    "HKD"-> symbol = context.resources.getString(R.string.HKD)
                    "HUF"-> symbol = context.resources.getString(R.string.HUF)
                    "IDR"-> symbol = context.resources.getString(R.string.IDR)
                    "ILS"-> symbol = context.resources.getString(R.string.ILS)
                    "INR"-> symbol = context.resources.getString(R.string.INR)
                    "JPY"-> symbol = context.resources.getString(R.string.JPY)
                    "KRW"-> symbol = context.resources.getString(R.string.KRW)
                    "MXN"-> symbol = context.resources.getString(R.string.MXN)
                    "MYR"-> symbol = context.resources.getString(R.string.MYR)
                    "NOK"-> symbol = context.resources.getString(R.string.NOK)
                    "NZD"-> symbol = context.resources.getString(R.string.NZD)
                    "PHP"-> symbol = context.resources.getString(R.string.PHP)
                    "PKR"-> symbol = context.resources.getString(R.string.PKR)
                    "PLN"-> symbol = context.resources.getString(R.string.PLN)
                    "RUB"-> symbol = context.resources.getString(R.string.RUB)
                    "SEK"-> symbol = context.resources.getString(R.string.SEK)
                    "SGD"-> symbol = context.resources.getString(R.string.SGD)
                    "THB"-> symbol = context.resources.getString(R.string.THB)
                    "TRY"-> symbol = context.resources.getString(R.string.TRY)
                    "TWD"-> symbol = context.resources.getString(R.string.TWD)
                    "USD"-> symbol = context.resources.getString(R.string.USD)
                    "ZAR"-> symbol = context.resources.getString(R.string.ZAR)
                    else -> symbol = "";
                }
            }else{
                symbol = ""
            }
            var priceView=view.findViewById<TextView>(R.id.tv_price)
            // For example, an empty symbol and price "6500.12" give " 6500.12".
            priceView.text = symbol+" "+myDataType.price


            var pctView=view.findViewById<TextView>(R.id.tv_percentage_change)
            // A change of "-2.5" is shown as "-2.5%".
            pctView.text = myDataType.percent_change+"%"

            // The colour is set on every bind in either branch, so a recycled row never keeps the
            // previous coin's colour. Zero counts as green; for example "0.0" parses to 0.0, which
            // passes the >= test.
            if(myDataType.percent_change.toDouble()>=0){
                view.findViewById<TextView>(R.id.tv_percentage_change)
                        .setTextColor(ContextCompat.getColor(this.context,R.color.green))
            }
            else{
                view.findViewById<TextView>(R.id.tv_percentage_change)
                        .setTextColor(ContextCompat.getColor(this.context,R.color.red))
            }

            view.findViewById<CardView>(R.id.cardview)
                    .setOnClickListener{
                        val dialogBuilder = AlertDialog.Builder(context)
                        // Inflates the dialog content with no parent. Its button is looked up
                        // later on the dialog itself, not on this row's view.
                        dialogBuilder.setView(View.inflate(context,
                                R.layout.add_to_favorite,
                                null))
                        var dialog: AlertDialog = dialogBuilder.create()
                        // Must come before show(), because the dialog's window content is
                        // installed on first show and features cannot be requested after that.
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                        dialog.show()
                        // Rebuilds the coin id from the displayed text by reversing the
                        // capitalisation, so "Bitcoin" becomes "bitcoin". This is the key later
                        // inserted into or deleted from the favorites table.
                        var favId = view.findViewById<TextView>(R.id.tv_id)
                                .getText().toString().toLowerCase().trim()

                        val projection = arrayOf(CoinsContract.CoinsEntry.FAV_COIN_ID)

                        val cursor = context.contentResolver
                                .query(CoinsContract.CoinsEntry.CONTENT_URI_FAVORITE,
                                        projection,
                                        null,
                                        null,
                                        null)

                        var favAry=ArrayList<String>()
                        // The count check keeps moveToFirst and the do/while off an empty cursor.
                        // With no favorites, favAry stays empty.
                        if(cursor.getCount()>0) {
                            cursor.moveToFirst()
                            do {
                                var string: String = cursor.getString(
                                        cursor.getColumnIndex(
                                                CoinsContract.CoinsEntry.FAV_COIN_ID))
                                favAry.add(string)

                            } while (cursor.moveToNext())
                        }
                        cursor.close()

                        // The action depends only on the hosting activity's type, not on whether
                        // favAry contains the coin.
                        if(context is FavoriteActivity){
                            (dialog.findViewById<Button>(R.id.btn_add_favorite)).setText("Remove from favorite")
                            dialog.findViewById<Button>(R.id.btn_add_favorite)
                                    .setOnClickListener{
                                        // The id is passed as a selection argument rather than
                                        // joined into the selection string, so the provider treats
                                        // it as a value.
                                        val selection = CoinsContract.CoinsEntry.FAV_COIN_ID +" =?"
                                        val selectionArgs = arrayOf(favId)
                                        // Returns the number of rows the provider reports as
                                        // deleted; it is logged but does not change the toast.
                                        val n=context.contentResolver.delete(CoinsContract.CoinsEntry.CONTENT_URI_FAVORITE,
                                                selection,
                                                selectionArgs)
                                        Log.e("JK-->>",""+n)
                                        dialog.dismiss()
                                        Toast.makeText(context,
                                                "$favId is removed from favorite",
                                                Toast.LENGTH_SHORT)
                                                .show()
                                    }
                        }else{
                            dialog.findViewById<Button>(R.id.btn_add_favorite)
                                    .setOnClickListener{
                                        val values = ContentValues()
                                        // Stores the lowercased id built above, the same form that
                                        // the removal path matches on.
                                        values.put(CoinsContract.CoinsEntry.FAV_COIN_ID, favId)
                                        // The resulting row id is read from the returned URI, and
                                        // the toast chosen below depends on that id.
                                        val uri = context.contentResolver.insert(CoinsContract.CoinsEntry.CONTENT_URI_FAVORITE,
                                                values)
                                        // an id of 0 means the coin was already stored as favorite
                                        if (ContentUris.parseId(uri)==0.toLong()) {
                                            Toast.makeText(context,
                                                    "$favId is already added to favorite",
                                                    Toast.LENGTH_SHORT)
                                                    .show()
                                        }else{
                                            Toast.makeText(context,
                                                    "$favId is added to favorite",
                                                    Toast.LENGTH_SHORT)
                                                    .show()
                                        }
                                        // The dialog is dismissed after either toast, so each tap
                                        // performs at most one insert.
                                        dialog.dismiss()
                                    }
                        }
                    }
        }
    }
}
