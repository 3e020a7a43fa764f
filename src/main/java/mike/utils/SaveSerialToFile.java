/*
 * Serializes objects to files in a per-mode directory on a background thread, then calls back on
 * the main thread. doInBackground creates the directory, clears it for blog entries, and names
 * each item from its data. Blog entries get a formatted date and order or cart shops get
 * prefix_shopID. Shop history gets s<shopID>, with the avatar as a PNG under img. Product history
 * gets p<productId>_<shopID>, with the shop saved once under shops alongside a count of the
 * products using it. The history modes cap the directory by evicting the oldest file, and
 * removeFileHistory uses the same deletion helpers from outside a task.
 */
package mike.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.R;
import lnw.lnwshoplib.datatype.BlogEntry;
import lnw.lnwshoplib.datatype.ProductData2;
import lnw.lnwshoplib.interfaces.BasicCall;

public class SaveSerialToFile extends AsyncTask<Object, Void, Boolean> {
    /**
     * UploadImage and Logs produce no file name in doInBackground, so saving under them writes
     * nothing, though they still pick a directory through MikeUtils.getPaths.
     */
    public enum SerialMode {
        BlogEntry,
        HistoryShop,
        HistoryProduct,
        OrderShop,
        CartShop,
        UploadImage,
        Logs
    }

    String dirPath;
    SerialMode mode;
    String fileNamePrefix;
    Context context;
    /**
     * Entry count above which checkDeleteOverSize evicts a file: 10 by default, 20 for shop
     * history and 25 for product history.
     */
    int maximum = 10;
    /**
     * Optional callback fired once from onPostExecute.
     */
    BasicCall basicCall;

    /**
     * Without a prefix, OrderShop and CartShop items are skipped.
     */
    public SaveSerialToFile(Context c, SerialMode m) {
        initVars(c, m, null, null);
    }

    public SaveSerialToFile(Context c, SerialMode m, String fileName, BasicCall bc) {
        initVars(c, m, fileName, bc);
    }

    private void initVars(Context c, SerialMode m, String fileName, BasicCall bc) {
        basicCall = bc;
        fileNamePrefix = fileName;
        dirPath = MikeUtils.getPaths(c, m);
        context = c;
        mode = m;

        if (m == SerialMode.HistoryShop)
            maximum = 20;
        else if (m == SerialMode.HistoryProduct)
            maximum = 25;
    }

    @Override
    protected Boolean doInBackground(Object... data) {
        // Only the parent and the directory itself are created, each with a single mkdir, so only
        // one missing level above the directory is filled in.
        File filePath = new File(dirPath);

        if (filePath.getParent() != null) {
            File fPath = new File(filePath.getParent());
            if (!fPath.isDirectory())
                fPath.mkdir();
        }

        if (!filePath.isDirectory()) {
            filePath.mkdir();
        }

        // For BlogEntry this empties the directory before writing, so the saved entries replace
        // the previous set.
        deletion(filePath, false);
        try {
            String fileName;
            String subPath = "";
            if (mode == SerialMode.HistoryShop) {
                subPath = dirPath+"/img";
                checkMakeDir(subPath);
            } else if (mode == SerialMode.HistoryProduct) {
                subPath = dirPath+"/shops";
                checkMakeDir(subPath);
            }


            // Items are written in order; the first exception stops the loop, so later items are
            // not saved.
            for (int i = 0; i < data.length; i++) {
                fileName = "";

                if (mode == SerialMode.BlogEntry) {
                    fileName = MikeUtils.changeDateString(((BlogEntry) data[i]).pubDate, context.getString(R.string.blog_format), context.getString(R.string.blog_file_format));
                } else if (mode == SerialMode.HistoryShop) {
                    // Eviction runs before each shop is written, so at most one file makes room
                    // per item.
                    checkDeleteOverSize(filePath);

                    ShopData shopData = (ShopData) data[i];
                    fileName = "s"+shopData.shopID;
                    // PNG is lossless, so the quality argument 0 is ignored; the avatar is then
                    // cleared from the caller's object so only its other fields are serialized
                    // into the data file.
                    Bitmap myBitmap = shopData.shopAvatar.bmap;

                    FileOutputStream out = new FileOutputStream(subPath+"/" + fileName);
                    myBitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
                    out.close();

                    shopData.shopAvatar = null;
                } else if (mode == SerialMode.HistoryProduct) {
                    ProductData2 pData = (ProductData2) data[i];
                    fileName = "p"+pData.productId;

                    ShopData shopD = pData.shopData;

                    if (shopD.shopID != null)
                        pData.shopId = shopD.shopID;

                    fileName += "_"+shopD.shopID;

                    // A product already on disk is rewritten below without touching the shop
                    // counter; only a new product can evict and then bump or create the shop file.
                    // For example, if shops holds s7_2, saving p42_7 renames it to s7_3 and writes
                    // no shop data; with no s7_ file, s7_1 is written with the ShopData.
                    if (!isProductSaved(fileName, dirPath)) {
                        checkDeleteOverSize(filePath);
                        String shopFileName = getRightShopNumber("s"+shopD.shopID, subPath);
                        if (shopFileName != null) {
                            writeToFile(shopD, subPath+"/" + shopFileName);
                        }
                    }
                } else if (mode == SerialMode.OrderShop) {
                    // OrderShop and CartShop without a prefix both skip the item, one by continue
                    // and the other through a null name.
                    if (fileNamePrefix == null)
                        continue;
                    ShopData s = (ShopData) data[i];
                    fileName = fileNamePrefix + "_" + s.shopID;
                } else if (mode == SerialMode.CartShop) {
                    ShopData s = (ShopData) data[i];
                    if (fileNamePrefix != null)
                        fileName = fileNamePrefix + "_"+s.shopID;
                    else
                        fileName = null;
                }

                // A null or empty name writes nothing, which covers UploadImage and Logs.
                if (fileName != null) {
                    if (!fileName.equals("")) {
                        writeToFile(data[i], dirPath + "/" + fileName);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("mike", "util save serial to file fail > do delete old file");

            // On failure, BlogEntry empties its directory again and HistoryShop deletes its whole
            // directory tree; other modes keep what was written.
            deletion(filePath, true);

            e.printStackTrace();
        }

        // The result is always null, so onPostExecute never receives a Boolean value.
        return null;
    }

    private void checkMakeDir(String dir) {
        File fDir = new File(dir);
        if (!fDir.isDirectory())
            fDir.mkdir();
    }

    /**
     * Looks for an exact name match among the entries of path; listFiles returns null when path is
     * not a directory, which throws into the caller's catch.
     */
    private boolean isProductSaved(String fileName, String path) {
        File file = new File(path);
        File[] fileList = file.listFiles();
        boolean isFound = false;

        for (int i=0; i<fileList.length; i++) {
            if (fileList[i].getName().equals(fileName)) {
                isFound = true;
                break;
            }
        }

        return isFound;
    }

    /**
     * Returns the name of a new counter file when the shop has none. Otherwise it raises the
     * existing counter by one and returns null, telling the caller the shop data is already saved.
     * Only the first match is renamed.
     */
    private String getRightShopNumber(String fileName, String path) {

        File file = new File(path);
        File[] fileList = file.listFiles();
        boolean isFound = false;

        for (int i=0; i<fileList.length; i++) {
            if (fileList[i].getName().contains(fileName+"_")) {
                isFound = true;
                String[] splitFile = fileList[i].getName().split("_");
                fileList[i].renameTo(new File(path+"/"+fileName+"_"+(Integer.valueOf(splitFile[1])+1)));
                break;
            }
        }

        return (!isFound) ? (fileName+"_"+1) : null;
    }

    /**
     * createNewFile does nothing for an existing file and the stream then truncates it, so an old
     * save is replaced. The object must be Serializable or writeObject throws; the finally still
     * closes the underlying stream.
     */
    private void writeToFile(Object data, String filePath) throws Exception {
        File fileObj = new File(filePath);
        fileObj.createNewFile();

        FileOutputStream fileOut = new FileOutputStream(fileObj);
        try {
            ObjectOutputStream os = new ObjectOutputStream(fileOut);
            os.writeObject(data);
            os.close();
        } finally {
            fileOut.close();
        }
    }

    /**
     * Counts every entry in dir, subdirectories included. When the count is over maximum, it
     * removes the single entry with the oldest modification time; ties keep the first one listed.
     */
    private void checkDeleteOverSize(File dir) {
        if (!dir.isDirectory())
            return;

        if (dir.listFiles().length <= maximum) {
            return;
        }

        File[] fList = dir.listFiles();
        long lastTime = -1;
        String lastPath = null;
        for (File f : fList) {
            if (lastTime == -1) {
                lastTime = f.lastModified();
                lastPath = f.getName();
            } else {
                if (lastTime > f.lastModified()) {
                    lastTime = f.lastModified();
                    lastPath = f.getName();
                }
            }
        }
        if (lastPath != null) {
            if (mode == SerialMode.HistoryShop)
                deleteShop(dir.getAbsolutePath(), lastPath);
            else if (mode == SerialMode.HistoryProduct)
                deleteProduct(dir.getAbsolutePath(), lastPath);
        }
    }

    /**
     * Removes one item from history outside a task: the shop's data and image, or the product's
     * file with its shop counter lowered by one.
     */
    public static void removeFileHistory(Context c, SerialMode mode, String itemId, String shopId) {
        String pathFile = MikeUtils.getPaths(c, mode);

        if (mode == SerialMode.HistoryShop) {
            deleteShop(pathFile, "s" + shopId);
        } else if (mode == SerialMode.HistoryProduct) {
            deleteProduct(pathFile, "p" + itemId+"_"+shopId);
        }
    }

    /**
     * Lowers the shop's counter: s7_3 becomes s7_2 and s7_1 is deleted. The product file is
     * deleted afterwards; any exception, such as a name without an underscore, is passed to
     * mikeHandleError.
     */
    private static void deleteProduct(String path, String productFile) {
        try {
            // For example, "p42_7" gives shopId "7", whose counter file is s7_<count>.
            String shopId = productFile.split("_")[1];
            File shopPath = new File(path+"/shops");

            File[] fileList = shopPath.listFiles();
            for (int i=0; i<fileList.length; i++) {
                if (fileList[i].getName().contains("s"+shopId+"_")) {
                    String[] fileProperty = fileList[i].getName().split("_");

                    int amount = (Integer.valueOf(fileProperty[1])-1);
                    if (amount == 0)
                        fileList[i].delete();
                    else
                        fileList[i].renameTo(new File(path+"/shops", fileProperty[0]+"_"+amount));
                    break;
                }
            }
            new File(path+"/"+productFile).delete();
        } catch (Exception e) {
            MikeUtils.mikeHandleError(e, "save serial to file - remove over number product fail");
        }
    }

    /**
     * Deletes the PNG under img and the data file with the same name; each failure is only logged.
     */
    private static void deleteShop(String path, String lastPath) {
        File imgFile = new File(path+"/img/"+lastPath);
        File dataFile = new File(path+"/"+lastPath);
        if (!imgFile.delete())
            Log.d("lnw", "remove imgfile "+lastPath+" fail");
        if (!dataFile.delete())
            Log.d("lnw", "remove data file "+lastPath+" fail");
    }

    /**
     * BlogEntry ignores the failed flag and deletes each direct child; HistoryShop deletes
     * recursively only when failed is true; other modes do nothing.
     */
    private void deletion(File filePath, boolean failed) {
        if (mode == SerialMode.BlogEntry) {
            if (filePath.isDirectory()) {
                String[] children = filePath.list();
                if (children != null) {
                    for (int i = 0; i < children.length; i++) {
                        new File(filePath, children[i]).delete();
                    }
                }
            }
        } else if (mode == SerialMode.HistoryShop) {
            if (failed) {
                MikeUtils.DeleteRecursive(filePath);
            }
        }
    }

    /**
     * Runs on the main thread after the work: it drops the context, path and prefix so the task
     * object holds none of them, then fires the callback once.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        fileNamePrefix = null;
        dirPath = null;
        context = null;

        if (basicCall != null) {
            basicCall.CallBack();
            basicCall = null;
        }
        super.onPostExecute(result);
    }
}
