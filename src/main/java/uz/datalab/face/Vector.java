/*
 * Stores float arrays as text files named "VCT_<id>.txt" in the folder from
 * FaceUtil.getVectorFolder, with one line of '#'-separated values per file. The instance methods
 * save and remove pass their own vectorId to the static methods. loadAllVectors lists that folder,
 * keeps the matching file names, turns each name back into an id and reads it through loadVectors.
 * I/O errors are printed and swallowed, so a failed save reports nothing and a failed load returns
 * null.
 */
package uz.datalab.face;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import uz.mold.collection.MyArray;
import uz.mold.collection.MyMapper;
import uz.mold.collection.MyPredicate;

public class Vector {

    /**
     * Maps a Vector to its vectorId, so collections can be keyed by id.
     */
    public static final MyMapper<Vector, String> KEY_ADAPTER = new MyMapper<Vector, String>() {
        @Override
        public String apply(Vector vector) {
            return vector.vectorId;
        }
    };

    public final String vectorId;
    public final float[] vectors;

    /**
     * Gets an empty id, so calling save or remove on such an instance throws, because the static
     * methods reject empty ids.
     */
    public Vector(float[] vectors) {
        this("", vectors);
    }

    public Vector(String vectorId, float[] vectors) {
        this.vectorId = vectorId;
        this.vectors = vectors;
    }

    public void save(Context context) {
        saveVectors(context, vectorId, vectors);
    }

    public boolean remove(Context context) {
        return removeVector(context, vectorId);
    }

    /**
     * Overwrites any existing file for the same id; an empty or null id throws
     * NullPointerException before anything is written.
     */
    public static void saveVectors(Context context, String vectorId, float[] vectors) {
        if (TextUtils.isEmpty(vectorId)) {
            throw new NullPointerException("vectorId is empty");
        }

        // Values are stored on a single line, separated by '#'
        String impVectors;
        {
            List<Float> vectorsList = new ArrayList<>(vectors.length);
            for (float value : vectors) {
                vectorsList.add(value);
            }
            impVectors = MyArray.from(vectorsList).mkString("#");
        }

        // Closing in finally releases the file handle even when write throws.
        FileWriter output = null;
        try {
            output = new FileWriter(new File(FaceUtil.getVectorFolder(context), "VCT_" + vectorId + ".txt"));
            output.write(impVectors);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns true whenever the file existed beforehand and false otherwise.
     */
    public static boolean removeVector(Context context, String vectorId) {
        if (TextUtils.isEmpty(vectorId)) {
            throw new NullPointerException("vectorId is empty");
        }

        File vectorFile = new File(FaceUtil.getVectorFolder(context), "VCT_" + vectorId + ".txt");
        if (vectorFile.exists()) {
            vectorFile.delete();
            return true;
        }
        return false;
    }


    /**
     * Reads only the first line; a missing file (FileNotFoundException is an IOException) or an
     * empty file yields null.
     */
    @Nullable
    public static float[] loadVectors(Context context, String vectorId) {
        if (TextUtils.isEmpty(vectorId)) {
            throw new NullPointerException("vectorId is empty");
        }


        BufferedReader reader = null;
        try {
            File file = new File(FaceUtil.getVectorFolder(context), "VCT_" + vectorId + ".txt");
            reader = new BufferedReader(new FileReader(file));

            float[] vectors;
            {
                String line = reader.readLine();
                if (line == null) {
                    return null;
                }
                // For example "0.5#-1.0" splits into two tokens and becomes {0.5f, -1.0f}; a token
                // that is not a float throws NumberFormatException out of this method.
                String[] floats = line.split("#");
                vectors = new float[floats.length];
                int index = 0;
                for (String fl : floats) {
                    vectors[index] = Float.parseFloat(fl);
                    index++;
                }
            }
            return vectors;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    public static MyArray<Vector> loadAllVectors(Context context) {
        // A missing folder or an empty listing gives an empty array rather than null.
        File vectorFolder = new File(FaceUtil.getVectorFolder(context));
        if (!vectorFolder.exists()) {
            return MyArray.emptyArray();
        }

        File[] files = vectorFolder.listFiles();
        if (files == null || files.length == 0) {
            return MyArray.emptyArray();
        }

        MyArray<File> vectorFiles = MyArray.from(files).filter(new MyPredicate<File>() {
            @Override
            public boolean apply(File file) {
                String filename = file.getName();
                // Only files named with both the prefix and the suffix are read; other files in
                // the folder are ignored.
                return filename.startsWith("VCT_") && filename.endsWith(".txt");
            }
        });

        List<Vector> vectorsList = new ArrayList<>();
        for (File vctFile : vectorFiles) {
            // For example "VCT_ab.txt" gives the id "ab"; each replace removes every occurrence,
            // not just the ends.
            String vectorId = vctFile.getName().replace(".txt", "").replace("VCT_", "");
            float[] vectors = loadVectors(context, vectorId);

            // Files that are empty, unreadable or hold no values are left out of the result.
            if (!TextUtils.isEmpty(vectorId) && vectors != null && vectors.length != 0) {
                vectorsList.add(new Vector(vectorId, vectors));
            }
        }
        return MyArray.from(vectorsList);
    }

}
