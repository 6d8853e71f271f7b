/*
 * Splits a local file into consecutive chunks of at most 512 KB, computed once at construction,
 * and reads any chunk on demand through one shared RandomAccessFile. Iteration yields the
 * precomputed FilePart descriptors in order. get reads the bytes of one chunk, and getChecksum
 * streams the whole file through MD5 into a hex string. The file stays open until close is called;
 * after that, get fails.
 */
package com.ixrero.mtproto.service.network;

import com.ixrero.mtproto.service.newnetwork.other.Stuff;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * File object that uses a {@link RandomAccessFile} to retrieve file parts.
 */
public class LocalFile implements Iterable<FilePart> {
    private final File file;
    private final RandomAccessFile randomAccessFile;
    private final List<FilePart> parts;

    private static final long KB = 1024L;

    public LocalFile(String filename) {
        this(new File(filename));
    }

    public LocalFile(File file) {
        this.file = file;
        try {
            // Opens with "r", so a missing file is reported rather than created.
            this.randomAccessFile = new RandomAccessFile(file, "r");
            long len = this.randomAccessFile.length();
            // A file under 512 KB becomes a single part of its full length. Example: 1,300,000
            // bytes gives partSize 524,288, two full parts at offsets 0 and 524,288, and a last
            // part of 251,424 bytes at offset 1,048,576.
            long partSize = (len < 512 * KB) ? len : 512 * KB;
            // An empty file gives partSize 0 and no parts.
            long fullParts = partSize == 0 ? 0 : len / partSize;
            long lastPartSize = len - fullParts * partSize;
            this.parts = new ArrayList<>((int) fullParts + (lastPartSize != 0 ? 1 : 0));
            for (int partNum = 0; partNum < fullParts; partNum++) {
                this.parts.add(new FilePart(partNum, partNum * partSize, partSize));
            }
            if (lastPartSize != 0) {
                this.parts.add(new FilePart((int) fullParts, fullParts * partSize, lastPartSize));
            }
        } catch (FileNotFoundException e) {
            // Failures while opening or sizing the file are rethrown unchecked, so construction
            // either finishes with all parts or throws.
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void close() {
        try {
            this.randomAccessFile.close();
        } catch (IOException e) {
            // Ignore.
        }
    }

    @Override
    public Iterator<FilePart> iterator() {
        return this.parts.iterator();
    }

    /**
     * Retrieve a part of the file.
     */
    public byte[] get(FilePart filePart) {
        // seek and readFully share the file pointer, so concurrent callers are serialized on the
        // file object; readFully throws if the file ends before the part is filled.
        synchronized (this.randomAccessFile) {
            try {
                this.randomAccessFile.seek(filePart.getOffset());
                byte[] buffer = new byte[(int) filePart.getSize()];
                this.randomAccessFile.readFully(buffer);
                return buffer;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public int parts() {
        return this.parts.size();
    }

    public String getName() {
        return this.file.getName();
    }

    /**
     * @return The checksum of this file.
     */
    public String getChecksum() {
        synchronized (this.randomAccessFile) {
            // A second handle is opened so the shared pointer used by get is not moved, while the
            // held lock still keeps checksum and chunk reads from interleaving.
            try (RandomAccessFile randomAccessFile = new RandomAccessFile(this.file, "r")) {
                randomAccessFile.seek(0);
                int read = 0;
                byte[] bytes = new byte[4096];
                MessageDigest digest = MessageDigest.getInstance("MD5");
                while ((read = randomAccessFile.read(bytes)) != -1) {
                    digest.update(bytes, 0, read);
                }

                return Stuff.encodeHexString(digest.digest());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
