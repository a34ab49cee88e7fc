/*
 * Holds one product's details parsed from a JSON string, keeping the raw text for toString and the
 * requested sku apart from the productId read out of the JSON.
 */
package com.dorlavel.discovery.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

  String json;
  String sku;
  String type;
  String price;
  String title;
  String description;
  String productId;

  /**
   * Missing keys become empty strings through optString; only malformed JSON makes the constructor
   * throw.
   */
  public SkuDetails(String sku, String jsonSkuDetails) throws JSONException
  {
    this.sku = sku;
    this.json = jsonSkuDetails;

    JSONObject o = new JSONObject(json);
    this.productId = o.optString("productId");
    this.type = o.optString("type");
    this.price = o.optString("price");
    this.title = o.optString("title");
    this.description = o.optString("description");
  }

  public String getProductId()
  {
    return productId;
  }

  @Override
  public String toString() {
    return "SkuDetails:" + json;
  }


}
