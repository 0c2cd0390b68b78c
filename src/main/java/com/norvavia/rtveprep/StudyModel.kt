package com.norvavia.rtveprep

import org.json.JSONArray
import org.json.JSONObject

internal fun JSONArray.objects(): List<JSONObject> {
    // An element that is not an object makes getJSONObject throw JSONException.
    return (0 until length()).map(::getJSONObject)
}

internal fun JSONArray.strings(): List<String> {
    return (0 until length()).map(::getString)
}
