/*
 * Opens the private product-config SharedPreferences file through the activity's application
 * context and exposes it for direct reads and writes.
 */
package app.license;

import android.content.SharedPreferences;

import com.seldanex.core.license.ui.PurchaseGuideActivity;

/**
 * 产品配置存储（SharedPreferences）
 */
public final class ProductConfigStore {

    public final SharedPreferences prefs;

    public ProductConfigStore(PurchaseGuideActivity activity) {
        this.prefs = activity.getApplicationContext().getSharedPreferences(
                "gallarel_product_config", android.content.Context.MODE_PRIVATE);
    }
}
