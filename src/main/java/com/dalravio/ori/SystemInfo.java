/*
 * Answers questions about a Particle device by reading string values from a Cognito sync Dataset,
 * under keys built from the device ID plus a suffix. Most methods read the ".type" key and compare
 * it with fixed decimal-string codes, while getWallSide parses ".wallSide" as a number. A missing
 * or empty type makes every type test false.
 */
package com.dalravio.ori;

import com.amazonaws.mobileconnectors.cognito.Dataset;

import io.particle.android.sdk.cloud.ParticleDevice;

public class SystemInfo {

    private static final String TAG = "SystemInfoClass";
    private static final int PHOTON_ERROR = -1000;
    private SystemInfo() {   } // this is a static class

    /**
     * This class is used to determine meta-data about the ori systems
     * from the device type stored in the dataset.
     */

    public static Integer getWallSide(ParticleDevice device, Dataset dataset) {
        // For a device ID abc the key is abc.wallSide. A null or empty value yields null, and a
        // non-numeric value makes Integer.valueOf throw NumberFormatException.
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
        String type = dataset.get(device.getID().concat(".type"));
        // Comparison is on exact strings: "13" and "14" match, but "013" or " 13" do not.
        return (type != null && !type.isEmpty() && (type.equals("13") || type.equals("14")));
    }
    static boolean isLockableClosetHanger(final ParticleDevice device, final Dataset dataset) {
        String type = dataset.get(device.getID().concat(".type"));
        return (type != null && !type.isEmpty() && (type.equals("20") || type.equals("21")));
    }
    static boolean isLockableSlim(final ParticleDevice device, final Dataset dataset) {
        String type = dataset.get(device.getID().concat(".type"));
        // Accepts codes 16 through 19; hasThreeDotsOnly accepts only the 16 and 17 subset of
        // these.
        return (type != null && !type.isEmpty()
                && (type.equals("16") || type.equals("17") || type.equals("18") || type.equals("19")));
    }
    static boolean isCloudBed(final ParticleDevice device, final Dataset dataset) {
        String type = dataset.get(device.getID().concat(".type"));
        return (type != null && !type.isEmpty() && (type.equals("15") || type.equals("22")) );
    }
    static boolean isOffice(final ParticleDevice device, final Dataset dataset) {
        String type = dataset.get(device.getID().concat(".type"));
        return (type != null && !type.isEmpty() && (type.equals("23") || type.equals("24")) );
    }

    static boolean hasThreeDotsOnly(final ParticleDevice device, final Dataset dataset) {
        String type = dataset.get(device.getID().concat(".type"));
        return (type != null && !type.isEmpty()
                && (type.equals("16") || type.equals("17"))
        );
    }

    static boolean isLockableSystem(final ParticleDevice device, final Dataset dataset) {
        // Union of five groups, so codes 13, 14, 15, 16 to 19, 20, 21, 22, 23 and 24 count as
        // lockable, while 12, the plain closet code, does not.
        return isLockableCloset(device, dataset) || isLockableSlim(device, dataset) || isLockableClosetHanger(device, dataset)
                           || isCloudBed(device, dataset) || isOffice(device, dataset);
    }

    static boolean isCloset(final ParticleDevice device, final Dataset dataset) {
        String type = dataset.get(device.getID().concat(".type"));
        return (type != null && !type.isEmpty() && (type.equals("12")));
    }

    static boolean closetWallOnRight(final ParticleDevice device, final Dataset dataset) {
        String type = dataset.get(device.getID().concat(".type"));
        // Only code 14 counts as wall on the right; 12 and 13 give false.
        return (type != null && !type.isEmpty() && (type.equals("14")));
    }



}
