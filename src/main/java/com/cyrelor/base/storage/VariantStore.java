/*
 * Assigns each experiment key a treatment and reports it to analytics. A server-side override from
 * the app config wins; otherwise a treatment saved earlier is reused, and failing that one is
 * picked at random from the experiment's variants and saved so later calls agree.
 */
package com.cyrelor.base.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.cyrelor.base.Application;
import com.cyrelor.base.core.util.AnalyticsManager;
import com.cyrelor.base.net.models.AppConfig;

import java.util.HashMap;
import java.util.Random;

public class VariantStore {

    private final SharedPreferences prefs;
    private final HashMap<String, String[]> variants;
    private final Random random;
    private static VariantStore instance;

    public VariantStore(Context ctx) {
        this.random = new Random();
        this.prefs = ctx.getApplicationContext().getSharedPreferences("VariantData", Context.MODE_PRIVATE);
        this.variants = new HashMap<>();
        // Only the experiment "comeBack" is known here, with treatments "yes" and "no"; any other
        // key without an override or saved value gets null.
        this.variants.put("comeBack", new String[]{"yes", "no"});
    }

    public synchronized static VariantStore getInstance(Context ctx) {
        if (VariantStore.instance == null)
            VariantStore.instance = new VariantStore(ctx);
        return VariantStore.instance;
    }

    public boolean isEnabled(String key) {
        return "yes".equals(getTreatment(key));
    }

    @SuppressLint("CommitPrefEdits")
    public String getTreatment(String key) {
        Log.d("VariantData", "getTreatment: experiment=" + key);
        String result = null;

        AppConfig response = Application.configHolder.appConfig;
        if (response != null && response.experimentOverrides != null) {
            // Overrides are not saved, so once one leaves the config the stored or random choice
            // applies again.
            result = response.experimentOverrides.get(key);
        }
        Log.d("VariantData", "getTreatment:   override treatment=" + result);

        if (result == null) {
            result = prefs.getString(key, null);
            Log.d("VariantData", "getTreatment:   existing treatment=" + result);
            if (result == null) {
                String[] variantsInExperiment = this.variants.get(key);

                if (variantsInExperiment == null) {
                    Log.e("VariantData", "getTreatment:   unknown experiment="
                            + key);
                    return null;
                }
                
                // Uniform pick: for "comeBack", nextInt(2) gives 0 for "yes" or 1 for "no".
                int index = this.random.nextInt(variantsInExperiment.length);
                result = variantsInExperiment[index];
                Log.d("VariantData", "getTreatment:   picked=" + index
                        + ", treatment=" + result);
                prefs.edit()
                        .putString(key, result)
                        .apply();
            }
        }

        // Runs on every call that gets this far, so a treatment is reported each time it is read,
        // not only when first picked.
        AnalyticsManager.getInstance().trackVariant(key, result);

        return result;
    }
}
