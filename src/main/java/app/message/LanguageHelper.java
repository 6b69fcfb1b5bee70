package app.message;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.ixdevex.notificationhistorylog.utils.CommonUtils;

import java.util.Locale;

/**
 * Applies the app language chosen in the settings (CommonUtils.getAppLanguage) to a context.
 */
public class LanguageHelper {

    /**
     * Updates the context's resources to the app language and returns the context.
     */
    public static Context onAttach(Context context) {
        applyLanguage(context, CommonUtils.getAppLanguage(context));
        return context;
    }

    /**
     * A context whose resources use the app language.
     */
    public static Context localize(Context context) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(CommonUtils.getAppLanguage(context)));
        return context.createConfigurationContext(configuration);
    }

    @SuppressWarnings("deprecation")
    public static void applyLanguage(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
