package com.ralvelia.resi

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Throws(JSONException::class)
private fun <T> JSONArray.map(f: (JSONObject) -> T): List<T> =
    (0 until length()).map { f(getJSONObject(it)) }

/**
 * Grouping follows the default locale. With comma grouping, 1500000 gives "Rp 1.500.000".
 */
fun rupiah(n: Int): String = "Rp " + "%,d".format(n).replace(',', '.')
