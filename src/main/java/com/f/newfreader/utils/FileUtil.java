/*
 * Formats byte counts as readable sizes and deletes files or whole directory trees.
 */
package com.f.newfreader.utils;

import java.io.File;
import java.text.DecimalFormat;

public class FileUtil {
    /**
     * Divides by 1024 while the value exceeds 1024, stopping at G; 1536 becomes 1.5 and prints
     * "1.5 K", while exactly 1024 bytes prints "1 K".
     */
    public static String toFileSize(long size) {
        float value = size;
        String unit;
        String text;
        // The pattern shows at most one decimal place.
        DecimalFormat df = new DecimalFormat("0.#");
        if (value < 1024) {
            unit = "byte";
            text = df.format(size) + " "
                    + unit;
        } else if ((value = value / 1024) <= 1024) {
            unit = "K";
            text = df.format(value) + " "
                    + unit;
        } else if ((value = value / 1024) <= 1024) {
            unit = "MB";
            text = df.format(value) + " "
                    + unit;
        } else if ((value = value / 1024) <= 1024) {
            unit = "G";
            text = df.format(value) + " "
                    + unit;
        } else {
            unit = "G";
            text = df.format(value) + " "
                    + unit;
        }
        return text;
    }
    
    
    /**
     * Formats an int with the same byte units.
     */
    public static String formatNumber(int size){       
        return toFileSize(size);
    }
    
    
    /**
     * Deletes depth-first, removing children before each directory so it is empty when deleted.
     */
    public static void deleteFile(File cur_file) {

        if(cur_file!=null && cur_file.exists()){
            
            if(cur_file.isFile()) cur_file.delete();
           
            else if(cur_file.isDirectory()){
                File[] files_arr = cur_file.listFiles();
                
                if(files_arr==null || files_arr.length==0) { cur_file.delete(); return; }

                for(int i=0;i<files_arr.length;i++) deleteFile(files_arr[i]);
                cur_file.delete();
            } 
        }
    }
}
