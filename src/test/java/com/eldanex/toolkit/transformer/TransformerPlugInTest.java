/*
 * Runs plug-ins the way a caller would. initialize parses the TEAMS_ flags,
 * Transformer.doTransformation runs the plug-in, and the outcome is read back from the status
 * file. That file's first line is "STATUS: n", with 0 for success and 1 for failure. List plug-ins
 * follow it with assets between BEGIN_LIST and END_LIST, and import plug-ins follow it with
 * key=value lines. Each test uses its own temporary directory as the working directory.
 */
package com.eldanex.toolkit.transformer;

import static org.junit.jupiter.api.Assertions.*;

import com.eldanex.toolkit.asset.AssetProxy;
import com.eldanex.toolkit.asset.ContentReference;
import com.eldanex.toolkit.exception.ToolkitException;
import com.eldanex.toolkit.transformer.job.ZipJobTransformerPlugIn;
import com.eldanex.toolkit.xml.TeamsXmlWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TransformerPlugInTest {

    /** A caller's list plug-in: hands its input's assets on, or fails. */
    static class ListPlugIn extends GenericTransformerPlugIn {
        /**
         * When set, transform throws, so the failure path is taken.
         */
        boolean fail;

        public void transform() throws ToolkitException {
            if (fail) {
                throw new ToolkitException("transform failed");
            }
            // Passes the parsed input assets through unchanged, so the status list echoes the
            // input file.
            setTransformedAssets(getOriginalAssets());
        }
    }

    /** A caller's import plug-in: hands its input on as the transformed asset. */
    static class ImportPlugIn extends ImportTransformerPlugIn {
        public void transform() {
            setTransformedAsset(getOriginalAsset());
            setOriginalMimeType("image/tiff");
            setPreviewMimeType("image/jpeg");
        }
    }

    @TempDir
    Path dir;

    private String[] args(String workingDir, String input) {
        // The status file name is relative; initialize resolves it against the working directory.
        return new String[] {"-TEAMS_WORKING_DIR", workingDir, "-TEAMS_STAT_FILE", "status.txt", "-TEAMS_INPUT", input};
    }

    private List<String> status() throws Exception {
        return Files.readAllLines(dir.resolve("status.txt"));
    }

    private ListPlugIn listPlugIn(String... lines) throws Exception {
        Path input = Files.write(dir.resolve("input.txt"), Arrays.asList(lines));
        ListPlugIn plugin = new ListPlugIn();
        plugin.initialize(args(dir.toString(), input.toString()));
        return plugin;
    }

    @Test
    public void transformationWritesStatusThroughThePlugIn() throws Exception {
        ListPlugIn plugin = listPlugIn("MASTER=/a.tif");
        // The Transformer gets an empty argument array here; the flags were already given to the
        // plug-in's initialize.
        new Transformer(new String[0]).doTransformation(plugin);
        assertEquals("STATUS: 0", status().get(0));

        plugin.fail = true;
        // The same plug-in writes the same status file again, now with status 1 and an empty list.
        new Transformer(new String[0]).doTransformation(plugin);
        assertEquals(Arrays.asList("STATUS: 1", "BEGIN_LIST", "END_LIST"), status());
    }

    @Test
    public void initializeReadsTheFlags() throws Exception {
        File workingDir = new File(dir.toFile(), "my work dir");
        ListPlugIn plugin = new ListPlugIn();
        Path input = Files.write(dir.resolve("input.txt"), Arrays.asList("MASTER=/a.tif"));
        // The working directory arrives split across three arguments and is expected back joined
        // with single spaces. The flags also come in a different order from args.
        plugin.initialize(new String[] {"-TEAMS_WORKING_DIR", dir + "/my", "work", "dir",
                "-TEAMS_INPUT", input.toString(), "-TEAMS_STAT_FILE", "status.txt"});
        assertEquals(workingDir, plugin.getWorkingDirectory());
        assertEquals(input.toFile(), plugin.getInputFile());
        assertEquals(new File(workingDir, "status.txt"), plugin.getOutputStatusFile());

        // Leaving out -TEAMS_STAT_FILE makes initialize throw, with the flag named in the message.
        ToolkitException e = assertThrows(ToolkitException.class, () -> new ListPlugIn().initialize(
                new String[] {"-TEAMS_WORKING_DIR", dir.toString(), "-TEAMS_INPUT", input.toString()}));
        assertTrue(e.getMessage().contains("-TEAMS_STAT_FILE"));
    }

    @Test
    public void listPlugInHandsAssetsAndSubFilesOn() throws Exception {
        // A MASTER line starts an asset and the SUB lines after it belong to that asset. The
        // "other" line does not appear in the output.
        ListPlugIn plugin = listPlugIn("MASTER=/a.tif", "SUB=/a1.tif", "SUB=/a2.tif", "other", "MASTER=/b.tif");
        new Transformer(new String[0]).doTransformation(plugin);
        assertEquals(Arrays.asList("STATUS: 0", "BEGIN_LIST", "MASTER=/a.tif", "SUB=/a1.tif", "SUB=/a2.tif",
                "MASTER=/b.tif", "END_LIST"), status());
    }

    @Test
    public void importPlugInWritesXmlFileAndStatusKeys() throws Exception {
        Path input = Files.write(dir.resolve("picture.tif"), new byte[] {1});
        ImportPlugIn plugin = new ImportPlugIn();
        plugin.initialize(args(dir.toString(), input.toString()));
        new Transformer(new String[0]).doTransformation(plugin);

        List<String> status = status();
        assertEquals("STATUS: 0", status.get(0));
        File xml = new File(status.get(4).substring("META_FILE=".length()));
        assertEquals(dir.toFile(), xml.getParentFile());
        assertTrue(new String(Files.readAllBytes(xml.toPath()), "UTF-8").contains("<CONTENT/>"));
        assertEquals("MIME_ORIGINAL=image/tiff", status.get(5));
        assertEquals("MIME_THUMB_AND_SCREEN=image/jpeg", status.get(6));

        ImportPlugIn idle = new ImportPlugIn();
        idle.initialize(args(dir.toString(), input.toString()));
        // An instance that never ran transform has no transformed asset, so reporting success
        // throws.
        assertThrows(ToolkitException.class, idle::processSuccessfulTransformation);
    }

    @Test
    public void zipJobZipsTheJobFilesFromTheWorkingDirectory() throws Exception {
        Files.write(dir.resolve("a.txt"), "one".getBytes("UTF-8"));
        Files.write(dir.resolve("b c.txt"), "two".getBytes("UTF-8"));
        AssetProxy asset = new AssetProxy("doc1");
        asset.addContentReference(new ContentReference("a.txt"));
        asset.addContentReference(new ContentReference("b c.txt", ContentReference.CONTENT_SUB));
        // The job file names the master and the sub file by the relative names just written into
        // the working directory.
        new TeamsXmlWriter().writeXmlContent(new FileOutputStream(dir.resolve("job.xml").toFile()),
                new AssetProxy[] {asset});

        // Sets TEAMS_HOME to the current directory before the zip plug-in runs.
        System.setProperty("TEAMS_HOME", new File("").getAbsolutePath());
        ZipJobTransformerPlugIn plugin = new ZipJobTransformerPlugIn();
        String[] args = args(dir.toString(), dir.resolve("input.txt").toString());
        plugin.initialize(args);
        new Transformer(args).doTransformation(plugin);

        File zip = dir.resolve("zipJob.zip").toFile();
        // The zip is written into the working directory and reported as the only MASTER in the
        // list.
        assertEquals(Arrays.asList("STATUS: 0", "BEGIN_LIST", "MASTER=" + zip.getAbsolutePath(), "END_LIST"), status());
        List<String> names = new ArrayList<String>();
        try (ZipFile zf = new ZipFile(zip)) {
            zf.stream().forEach(e -> names.add(e.getName()));
        }
        // Entries come in content-reference order, master first, and "b c.txt" keeps its space.
        assertEquals(Arrays.asList("a.txt", "b c.txt"), names);
    }
}
