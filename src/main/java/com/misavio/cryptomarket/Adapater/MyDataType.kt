/*
 * Holds one coin's row of values; only the image may be null, every other field is a string.
 */
package com.misavio.cryptomarket.Adapater

import android.graphics.Bitmap

data class MyDataType(var rank : String, var image: Bitmap?, var id : String
                      ,var symbol : String, var price : String, var percent_change : String) {
}
