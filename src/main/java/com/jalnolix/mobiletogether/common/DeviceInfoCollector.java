/*
 * Collects device facts into one flat string array of alternating keys and values. getDeviceInfo
 * fills the array in a fixed order: build fields, Java system properties, total memory, camera
 * characteristics, sensors, then CPU details. The memory, camera and sensor sections are skipped
 * entirely when MobileTogetherActivityBase.s_m_oApplicationContext is null. Failures while reading
 * files or cameras are caught inside each section, so the array can be partial but is still
 * returned.
 */
package com.jalnolix.mobiletogether.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

class DeviceInfoCollector {
    /**
     * Even indexes hold keys and odd indexes hold their values, e.g. ["manufacturer", "<maker>",
     * "brand", "<brand>", ...]; a consumer must read the entries in pairs.
     */
    static String[] getDeviceInfo(AppSettings as) {
        ArrayList<String> alInfo = new ArrayList<String>();

        addBuildInfo(alInfo);
        addSystemProperties(alInfo);
        addMemoryInfo(alInfo);
        addCameraInfo(alInfo);
        addSensorInfo(alInfo);
        addCpuInfo(alInfo);

        String [] restrn = new String[alInfo.size()];
        for (int i = 0; i < alInfo.size(); ++i) {
            restrn[i] = alInfo.get(i);
        }
        return restrn;
    }

    /**
     * Adds "corecount" and one "core_<n>" frequency entry per processor reported by the runtime.
     * It then adds one entry per /proc/cpuinfo line that has exactly one colon.
     */
    private static void addCpuInfo(ArrayList<String> alInfo) {
        int cores = getCoreCount();
        alInfo.add("corecount");
        alInfo.add(""+cores);
        for (int i=0; i<cores; ++i) {
            alInfo.add("core_"+i);
            alInfo.add(getCpuFrequency(i));
        }

        File cpuinf = new File("/proc/cpuinfo");
        if (cpuinf.exists()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(cpuinf));
                String line = br.readLine();
                while (line != null) {
                    // Only lines that split into exactly two parts are kept, and keys and values
                    // keep their surrounding whitespace; e.g. "processor\t: 0" becomes key
                    // "cpuinfo_processor\t" with value " 0". Repeated keys from several cores are
                    // added again rather than merged.
                    String [] elems = line.split(":");
                    if (elems.length == 2) {
                        alInfo.add("cpuinfo_"+elems[0]);
                        alInfo.add(elems[1]);
                    }
                    line = br.readLine();
                }
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds one entry per camera and characteristic key, named "camera_<key name>_<camera id>". The
     * same pair is also written to the log. A single try wraps the loop, so any exception ends the
     * whole camera section, keeping the entries already added.
     */
    private static void addCameraInfo(ArrayList<String> alInfo) {
        if (MobileTogetherActivityBase.s_m_oApplicationContext != null) {
			CameraManager manager = (CameraManager) MobileTogetherActivityBase.s_m_oApplicationContext.getSystemService(MobileTogetherActivityBase.s_m_oApplicationContext.CAMERA_SERVICE);
			try {
				for (String cameraId : manager.getCameraIdList()) {
					CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                    for (CameraCharacteristics.Key<?> key : characteristics.getKeys()) {
                        String valueText = null;
                        Object value = characteristics.get(key);
                        String keyname = "camera_" + key.getName() + "_" + cameraId;
                        // Arrays are read through java.lang.reflect.Array so primitive arrays work
                        // too; e.g. an int array {0, 1} becomes "[0, 1]".
                        if (value.getClass().isArray()) {
                            valueText = "[";
                            int l = Array.getLength(value);
                            for (int i=0; i<l; ++i) {
                                if (i > 0) {
                                    valueText += ", "+Array.get(value, i);
                                } else {
                                    valueText += Array.get(value, i);
                                }
                            }
                            valueText += "]";
                        } else {
                            valueText = value.toString();
                        }
                        alInfo.add(keyname);
                        alInfo.add(valueText);
                        Log.e(keyname,valueText);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds a single "totalmemory" entry holding ActivityManager.MemoryInfo.totalMem, which is in
     * bytes.
     */
    private static void addMemoryInfo(ArrayList<String> alInfo) {
        if (MobileTogetherActivityBase.s_m_oApplicationContext != null) {
            ActivityManager activityManager = (ActivityManager) MobileTogetherActivityBase.s_m_oApplicationContext.getSystemService(Activity.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            long total = memoryInfo.totalMem;
            alInfo.add("totalmemory");
            alInfo.add("" + total);
        }
    }

    /**
     * Sensors are numbered by their position in the list, so each "sensorname_<i>" pairs with the
     * "sensorvendor_<i>" of the same sensor.
     */
    private static void addSensorInfo(ArrayList<String> alInfo) {
        if (MobileTogetherActivityBase.s_m_oApplicationContext != null) {
            SensorManager sensorManager = (SensorManager)MobileTogetherActivityBase.s_m_oApplicationContext.getSystemService(MobileTogetherActivityBase.s_m_oApplicationContext.SENSOR_SERVICE);
            List<Sensor> deviceSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
            for (int i=0; i<deviceSensors.size(); ++i) {
                Sensor s = deviceSensors.get(i);
                alInfo.add("sensorname_"+i);
                alInfo.add(s.getName());
                alInfo.add("sensorvendor_"+i);
                alInfo.add(s.getVendor());
            }
        }
    }

    /**
     * Adds every Java system property under the key "property_<name>".
     */
    private static void addSystemProperties(ArrayList<String> alInfo) {
        Properties props = System.getProperties();
        for (Enumeration<?> e = props.propertyNames(); e.hasMoreElements();) {
            String pname = (String)e.nextElement();
            alInfo.add("property_"+pname);
            alInfo.add(System.getProperty(pname));
        }
    }

    /**
     * Build fields are always added in this fixed order. The base OS and security patch entries
     * exist only on API 23 (M) and later, so the positions of later keys differ between releases.
     */
    private static void addBuildInfo(ArrayList<String> alInfo) {
        alInfo.add("manufacturer");
        alInfo.add(Build.MANUFACTURER);
        alInfo.add("brand");
        alInfo.add(Build.BRAND);
        alInfo.add("model");
        alInfo.add(Build.MODEL);
        alInfo.add("board");
        alInfo.add(Build.BOARD);
        alInfo.add("hardware");
        alInfo.add(Build.HARDWARE);
        alInfo.add("serial");
        alInfo.add(Build.SERIAL);
        alInfo.add("bootloader");
        alInfo.add(Build.BOOTLOADER);
        alInfo.add("user");
        alInfo.add(Build.USER);
        alInfo.add("host");
        alInfo.add(Build.HOST);
        alInfo.add("build_id");
        alInfo.add(Build.ID);
        alInfo.add("build_time");
        alInfo.add(""+Build.TIME);
        alInfo.add("fingerprint");
        alInfo.add(Build.FINGERPRINT);
        alInfo.add("type");
        alInfo.add(Build.TYPE);
        alInfo.add("display");
        alInfo.add(Build.DISPLAY);
        alInfo.add("product");
        alInfo.add(Build.PRODUCT);
        alInfo.add("device");
        alInfo.add(Build.DEVICE);
        alInfo.add("radio_version");
		alInfo.add(Build.getRadioVersion());
		alInfo.add("tags");
        alInfo.add(Build.TAGS);
        alInfo.add("cpu_abi");
        alInfo.add(Build.CPU_ABI);
        alInfo.add("cpu_abi2");
		alInfo.add(Build.CPU_ABI2);
		// A fixed placeholder pair whose key and value are both the literal "unknown".
		alInfo.add("unknown");
		alInfo.add("unknown");
		alInfo.add("version_incremental");
        alInfo.add(Build.VERSION.INCREMENTAL);
        alInfo.add("version_release");
        alInfo.add(Build.VERSION.RELEASE);
		int buildVersion = Build.VERSION.SDK_INT; 
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			alInfo.add("version_base_os");
			alInfo.add(Build.VERSION.BASE_OS);
			alInfo.add("version_security_patch");
			alInfo.add(Build.VERSION.SECURITY_PATCH);
		}
		alInfo.add("sdk_int");
		alInfo.add("" + buildVersion);
		// SUPPORTED_ABIS is ordered by preference, so element 0 is the device's primary ABI.
		String abi = Build.SUPPORTED_ABIS[0];
		alInfo.add("abi");
		alInfo.add(abi);
    }

    /**
     * Uses the processor count the runtime reports; this count also decides how many "core_<n>"
     * entries are added.
     */
    private static int getCoreCount() {
		return Runtime.getRuntime().availableProcessors();
    } 
    
	/**
	 * Lists /sys/devices/system/cpu/ through a filter that accepts a file only when its whole
	 * absolute path matches cpu[0-9]+, and returns how many it accepts. Any exception, including a
	 * null listing, yields 1.
	 */
	private static int countCpuCores() {
		class CpuDirFilter implements FileFilter {
			@Override
			public boolean accept(File pathname) {
				if (Pattern.matches("cpu[0-9]+", pathname.getAbsolutePath())) {
					return true;
				}
				return false;
			}
		}
		try {
			File dir = new File("/sys/devices/system/cpu/");
			File[] files = dir.listFiles(new CpuDirFilter());
			return files.length;
		} catch (Exception e) {
			// Ignore exceptions
		}
		return 1;
	}

    /**
     * Reads the core's scaling_cur_freq, which is in kHz, and divides by 1000, so "1804800"
     * becomes "1804MHz". A missing file, an unparsable value or any other failure leaves
     * "Stopped".
     */
    private static String getCpuFrequency(int i) {
        String CPU_DIR = "/sys/devices/system/cpu/cpu";
        String MAX_FREQ_FILE = "/cpufreq/scaling_cur_freq";
        String frqval = "Stopped";
        try {
            RandomAccessFile reader;
            long frequency;
            reader = new RandomAccessFile(CPU_DIR + i + MAX_FREQ_FILE, "r");
            String s = reader.readLine();
            frequency = Long.valueOf(s) / 1000;
            reader.close();
            frqval = ("" + frequency) + "MHz";
        } catch (Exception e) {
        }
        return frqval;

    }
}
