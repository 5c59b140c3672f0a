/*
 * Starts from default colors, a stroke width of 0, unset elevation and corner radius, and a max
 * height of 0. Each opt call falls back to the field's current value, so any key the JSON lacks
 * keeps its default.
 */
package is.leap.android.core.data.model;

import org.json.JSONObject;

/**
 * Look of an assist, parsed from its layout info. -1 for elevation or corner radius means unset.
 */
public class Style {

  public String bgColor = "#FFFFFF";
  public String strokeColor = "#00000000";
  public int strokeWidth = 0;
  public float elevation = -1;
  public float cornerRadius = -1;
  public float maxHeight = 0;

  public static Style build(JSONObject styleJson) {
    Style style = new Style();
    // A null style object gives a Style with every default.
    if (styleJson == null) {
      return style;
    }
    style.bgColor = styleJson.optString("bgColor", style.bgColor);
    style.strokeColor = styleJson.optString("strokeColor", style.strokeColor);
    style.strokeWidth = styleJson.optInt("strokeWidth", style.strokeWidth);
    // optDouble returns a double, which is narrowed to float; a missing key keeps -1.
    style.elevation = (float) styleJson.optDouble("elevation", style.elevation);
    style.cornerRadius = (float) styleJson.optDouble("cornerRadius", style.cornerRadius);
    style.maxHeight = (float) styleJson.optDouble("maxHeight", style.maxHeight);
    return style;
  }
}
