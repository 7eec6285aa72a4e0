package com.eldanex.toolkit.transformer.job;

import com.eldanex.toolkit.asset.AssetProxy;
import com.eldanex.toolkit.asset.ContentReference;
import com.eldanex.toolkit.exception.ToolkitException;
import com.eldanex.toolkit.transformer.JobTransformerPlugIn;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Job transformer for a basic zip file xformer. This transformer simply takes all the master
 * and subfiles and zips them to a  <code>zipJob.zip</code> file in the <code>working</code>
 * directory. The returned assets are a set of <code>AssetProxy</code> with a single content
 * reference that points to the newly created <code>zipJob.zip</code> file.
 */
public class ZipJobTransformerPlugIn extends JobTransformerPlugIn {

    /**
     * My logging interface.
     */
    private static final Log log = LogFactory.getLog(ZipJobTransformerPlugIn.class);

    /**
     * Run the transformer engine.
     * @throws ToolkitException if something weird or bad happens.
     */
    @Override
    public void transform() throws ToolkitException {

        // Only a master file and its subfiles are zipped. Everything goes into one zipJob.zip in
        // the working directory, and any file of that name already there is overwritten.
        log.debug("Starting zip transformation...");

        // get the array of original assets
        AssetProxy[] assets = super.getOriginalAssets();

        // A null asset array returns early: no zip is created and no transformed assets are set.
        if (assets == null) {
            log.warn("No assets found to zip.");
            return;
        }

        // create a list of files to add to the zip
        ArrayList fileList = new ArrayList();

        // add all the master and subfiles of all the assets
        for (int i = 0; i < assets.length; i++) {
            AssetProxy ap = assets[i];
            ContentReference master = ap.getMasterFile();

            // An asset without a master file adds nothing, not even its subfiles.
            if (master != null) {
                fileList.add(new File(master.getPath()));
                if (log.isDebugEnabled()) {
                    log.debug("Added file " + master.getPath());
                }

                ContentReference[] subs = ap.getSubFiles();

                if (subs != null) {
                    for (int j = 0; j < subs.length; j++) {
                        fileList.add(new File(subs[j].getPath()));
                        if (log.isDebugEnabled()) {
                            log.debug("Added file " + subs[j].getPath());
                        }
                    }
                }
            }
        }

        // Only assets without master files: nothing is zipped and no transformed assets are set.
        if (fileList.size() == 0) {
            log.warn("No assets found to zip.");
            return;
        }

        // construct a zip file in the working directory
        File zipFile = new File(super.getWorkingDirectory(), "zipJob.zip");
        File[] files = (File[])fileList.toArray(new File[fileList.size()]);

        // ok, now we zip 'em
        try {
            zipFiles(zipFile, files);
        } catch (IOException ie) {
            log.error("An IO exception occurred during zip: " +ie, ie);
            throw new ToolkitException(ie);
        }

        // create the final asset proxy
        AssetProxy zip = new AssetProxy();
        // The single result proxy points at the zip by absolute path.
        zip.addContentReference(new ContentReference(zipFile.getAbsolutePath()));

        // create the return array (it's a single element array)
        AssetProxy zips[] = {zip};

        // set the transformed assets
        super.setTransformedAssets(zips);

        log.debug("Zip transformation successful.");
    }

    /**
     * Performs the actual zip execution.
     */
    protected void zipFiles(File zip, File[] files) throws IOException {
        log.debug("Attempting zip into file " + zip.getAbsolutePath());
        ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(zip));

        // Entry names are made relative to this root, the same working directory that holds the
        // zip.
        String root = super.getWorkingDirectory().getAbsolutePath();
        byte[] b = new byte[1024];
        CRC32 crc = new CRC32();

        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            String relPath = null;

            // strip out in the actual zip file entry any full path info.(keep it relative to the job dir).
            if (f.getAbsolutePath().startsWith(root + File.separator)) {
                // The +1 drops the separator after the root: root "/w" and file "/w/a/b.jpg" give
                // entry "a/b.jpg". Files outside the root keep their full absolute path as the
                // entry name.
                relPath = f.getAbsolutePath().substring(root.length()+1);
            } else {
                relPath = f.getAbsolutePath();
            }

            log.debug("Adding zip entry " +relPath);
            ZipEntry ze = new ZipEntry(relPath);
            FileInputStream in = new FileInputStream(f);

            // calculate the crc checksum.
            crc.reset();
            int c = 0;

            log.debug("Starting crc read...");

            // The first pass only computes the CRC. The stream cannot rewind, so the file is
            // reopened below for the copy.
            while ((c = in.read(b)) > 0) {
                crc.update(b, 0, c);
            }

            log.debug("Crc read complete.");

            // ZipOutputStream checks the preset CRC and size against the bytes written when the
            // entry closes. A file that changes between the two reads makes closeEntry throw
            // ZipException.
            ze.setCrc(crc.getValue());
            ze.setSize(f.length());
            ze.setMethod(ZipEntry.DEFLATED);

            int n = 0;

            // The entry header is written before the file is reopened. The data read next lands
            // inside this entry.
            zout.putNextEntry(ze);

            // close the file and reopen.
            in.close();
            in = new FileInputStream(f);

            log.debug("Starting file write...");

            while ( (n = in.read(b)) > 0) {
                zout.write(b, 0, n);
            }

            log.debug("File write complete.");

            zout.closeEntry();
            in.close();
        }

        // Closing writes the zip's central directory. Without it the archive is unreadable.
        zout.close();

        log.debug("Zip completed.");
    }
}
