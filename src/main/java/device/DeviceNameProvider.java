package device;

import android.content.Context;
import android.os.Build;

import com.jaredrummler.android.device.DeviceName;

/**
 * The device's brand and market name, looked up through the android-device-names library.
 */
public class DeviceNameProvider {

    public interface Callback {
        void onLoaded(DeviceDetails details, Exception exception);
    }

    public static class DeviceDetails {
        public final String brand;
        private final String model;

        DeviceDetails(String brand, String model) {
            this.brand = brand;
            this.model = model;
        }

        public String getModel() {
            return model;
        }
    }

    private final Context context;

    private DeviceNameProvider(Context context) {
        this.context = context;
    }

    public static String getModelName() {
        return DeviceName.getDeviceName();
    }

    public static DeviceNameProvider forContext(Context context) {
        return new DeviceNameProvider(context);
    }

    /**
     * Looks the device up in the background; the callback runs on the main thread.
     */
    public void request(Callback callback) {
        DeviceName.with(context).request((info, error) -> callback.onLoaded(
                new DeviceDetails(Build.BRAND, info != null ? info.getName() : Build.MODEL), error));
    }
}
