package com.dalravio.ori;

import com.amazonaws.mobileconnectors.cognito.Dataset;

import io.particle.android.sdk.cloud.ParticleDevice;

/**
 * Every check reads the dataset key "<device ID>.type" (or ".wallSide") and compares exact
 * strings. A missing or empty value makes every check false.
 */
public class SystemInfo {

    private static final String TAG = "SystemInfoClass";
    private static final int PHOTON_ERROR = -1000;
    private SystemInfo() {   } // this is a static class

    /**
     * This class is used to determine meta-data about the ori systems
     * from the device type stored in the dataset.
     */

    public static Integer getWallSide(ParticleDevice device, Dataset dataset) {
        // Returns null when the value is missing or empty. A non-numeric value makes
        // Integer.valueOf throw NumberFormatException.
        String wallSide = dataset.get(device.getID().concat(".wallSide"));
        Integer side = null;
        if(wallSide != null && !wallSide.isEmpty()) {
            side = Integer.valueOf(wallSide);
        }
        return side;
    }

    /**
     * This function will parse the type of the device and return whether it is
     * a lockable closet
     * TYPE_CLOSET                      =  12;
     * TYPE_CLOSET_LOCK                 =  13;
     * TYPE_CLOSET_LOCK_WALL_RIGHT      =  14;
     */
    static boolean isLockableCloset(final ParticleDevice device, final Dataset dataset) {
        String message = dataset.get(device.getID().concat(".type"));
        return (message != null && !message.isEmpty() && (message.equals("13") || message.equals("14")));
    }
    static boolean isLockableClosetHanger(final ParticleDevice device, final Dataset dataset) {
        String message = dataset.get(device.getID().concat(".type"));
        return (message != null && !message.isEmpty() && (message.equals("20") || message.equals("21")));
    }
    static boolean isLockableSlim(final ParticleDevice device, final Dataset dataset) {
        String message = dataset.get(device.getID().concat(".type"));
        return (message != null && !message.isEmpty()
                && (message.equals("16") || message.equals("17") || message.equals("18") || message.equals("19")));
    }
    static boolean isCloudBed(final ParticleDevice device, final Dataset dataset) {
        String message = dataset.get(device.getID().concat(".type"));
        return (message != null && !message.isEmpty() && (message.equals("15") || message.equals("22")) );
    }
    static boolean isOffice(final ParticleDevice device, final Dataset dataset) {
        String message = dataset.get(device.getID().concat(".type"));
        return (message != null && !message.isEmpty() && (message.equals("23") || message.equals("24")) );
    }

    /**
     * Types 16 and 17 are a subset of those accepted by isLockableSlim.
     */
    static boolean hasThreeDotsOnly(final ParticleDevice device, final Dataset dataset) {
        String message = dataset.get(device.getID().concat(".type"));
        return (message != null && !message.isEmpty()
                && (message.equals("16") || message.equals("17"))
        );
    }

    /**
     * Covers types 13 to 24. Type 12, a plain closet, is not lockable.
     */
    static boolean isLockableSystem(final ParticleDevice device, final Dataset dataset) {
        return isLockableCloset(device, dataset) || isLockableSlim(device, dataset) || isLockableClosetHanger(device, dataset)
                           || isCloudBed(device, dataset) || isOffice(device, dataset);
    }

    static boolean isCloset(final ParticleDevice device, final Dataset dataset) {
        String message = dataset.get(device.getID().concat(".type"));
        return (message != null && !message.isEmpty() && (message.equals("12")));
    }

    static boolean closetWallOnRight(final ParticleDevice device, final Dataset dataset) {
        String message = dataset.get(device.getID().concat(".type"));
        return (message != null && !message.isEmpty() && (message.equals("14")));
    }



}
