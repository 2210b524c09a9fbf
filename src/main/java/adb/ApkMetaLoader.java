/*
 * Reads an installed app's label and icon from a device reached over an ADB connection, without
 * pulling the whole APK. resolve finds the APK path and size, copies a tail slice of the file to a
 * temp file on the device, reads it back through AdbHelper.pullFile, and parseCentralDirectory
 * turns it into entry names and offsets. readEntry then cuts single entries out by byte offset and
 * inflates them. The manifest and resources.arsc are packed by writeApk into a small local archive
 * so PackageManager can produce the label. A second archive also carries the chosen icon resource
 * files so the icon can resolve. Results are cached in the app cache directory, keyed by package
 * name and APK size.
 */
package adb;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kotlin.Pair;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.RegexOption;
import app.gallarel.net.NetShareUtils;
import app.resources.ResourceTable;

/**
 * APK 元数据加载器（中央目录单独刷区块法）：
 *   1. pm path → apk 路径
 *   2. tail -c N 抓尾部字节（看到中央目录 EOCD）
 *   3. 解析出每个 ZipEntry 的 local header offset + compressedSize
 *   4. tail -c +<offset> 抓整段文件，head -c <size> 拆出单条 entry
 *   5. 取回片段（失败时走 base64 通道）→ Inflater 解压
 *   6. 写出本地 apk → PackageManager 解析 label / icon
 */
public final class ApkMetaLoader {

    /**
     * Every failure before the icon stage returns a MetaInfo with both fields null. Failures
     * inside the icon stage are logged and the label found so far is kept. The connection is
     * always closed in the finally block, including on the early cache-hit return. Label and icon
     * are written to the cache only after the connection is closed, and each only when non-null.
     */
    public static MetaInfo resolve(Context ctx, AdbDevice target, String pkg) {
        AdbConnection conn;
        try {
            conn = new AdbConnection(target.getHost(), target.getPort());
        } catch (IOException e) {
            Log.w("CarApkMeta", pkg + " 连接失败: " + e.getMessage());
            return new MetaInfo(null, null);
        }
        File iconFile = null;
        File labelFile = null;
        String label = null;
        Bitmap icon = null;
        try {
            // pm path can print several package: lines; only the first is used and the loop stops
            // there.
            String pmOut = conn.shell("pm path " + shellQuote(pkg), 20000);
            String apkPath = null;
            for (String l : pmOut.split("\r\n|\n|\r", -1)) {
                String line = l.trim();
                if (line.startsWith("package:")) {
                    apkPath = line.substring("package:".length()).trim();
                    break;
                }
            }
            if (apkPath == null || apkPath.length() == 0) {
                Log.w("CarApkMeta", pkg + " 未取到 apk 路径");
                return new MetaInfo(null, null);
            }
            Long sizeL;
            try {
                // The shell output is expected to be a bare byte count; any other text ends up as
                // null and leads to the early return below.
                sizeL = Long.parseLong(conn.shell("wc -c < " + shellQuote(apkPath), 20000).trim());
            } catch (NumberFormatException e) {
                sizeL = null;
            }
            if (sizeL == null || sizeL <= 0) {
                Log.w("CarApkMeta", pkg + " 未取到 apk 大小");
                return new MetaInfo(null, null);
            }
            long apkSize = sizeL.longValue();

            File cacheDir = new File(ctx.getCacheDir(), "carappmeta");
            //noinspection ResultOfMethodCallIgnored
            cacheDir.mkdirs();
            // Keying cache files by APK size means a reinstall that changes the size misses the
            // cache. A same-size update would still hit the old entry.
            iconFile = new File(cacheDir, pkg + "." + apkSize + ".icon.png");
            labelFile = new File(cacheDir, pkg + "." + apkSize + ".label.txt");
            // A hit needs both files and a decodable PNG, so a package whose label or icon never
            // resolved is fetched again on each call. A blank cached label comes back as null.
            if (iconFile.exists() && labelFile.exists()) {
                Bitmap hit = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
                if (hit != null) {
                    NetShareUtils.readFileText(labelFile);
                    String cachedLabel = NetShareUtils.readFileText(labelFile);
                    if (cachedLabel.trim().isEmpty()) cachedLabel = null;
                    return new MetaInfo(cachedLabel, hit);
                }
            }

            // 1) 抓尾部
            long tailBytes = Math.min(apkSize, 512 * 1024);
            List<CentralDirEntry> entries = Collections.emptyList();
            // The tail window grows fourfold and is capped at the file size. For a 10 MiB APK the
            // attempts read 512 KiB, 2 MiB and 8 MiB. The growth after the third failure is never
            // used.
            for (int attempt = 0; attempt < 3; ++attempt) {
                // The slice is written to a fixed device path and read back right away. The two
                // steps must stay in this order, and concurrent calls would overwrite each other's
                // file.
                conn.shell(
                        "tail -c " + tailBytes + " " + shellQuote(apkPath)
                                + " > /data/local/tmp/gse_tail.bin", 60000);
                byte[] tail = AdbHelper.pullFile(target, "/data/local/tmp/gse_tail.bin");
                entries = parseCentralDirectory(tail, apkSize, tailBytes);
                if (!entries.isEmpty()) {
                    break;
                }
                tailBytes = Math.min(apkSize, tailBytes * 4);
                Log.w("CarApkMeta", pkg + " 尾部不足，扩大到 " + tailBytes + " 重试");
            }
            if (entries.isEmpty()) {
                Log.w("CarApkMeta", pkg + " 中央目录解析失败");
                return new MetaInfo(null, null);
            }

            // 2) manifest + arsc
            CentralDirEntry manifest = null, arsc = null;
            // Only the first entry with each name is taken if the directory lists duplicates.
            for (CentralDirEntry entry : entries) {
                if (manifest == null && "AndroidManifest.xml".equals(entry.getName())) manifest = entry;
                if (arsc == null && "resources.arsc".equals(entry.getName()))  arsc = entry;
            }
            if (manifest == null || arsc == null) {
                Log.w("CarApkMeta", pkg + " 缺少 manifest/arsc");
                return new MetaInfo(null, null);
            }
            byte[] manifestBytes = readEntry(conn, target, apkPath, manifest);
            byte[] arscBytes     = readEntry(conn, target, apkPath, arsc);

            // 3) PackageManager 解析 label / icon
            PackageManager pmgr = ctx.getPackageManager();
            // This archive holds only the manifest and the resource table, which is enough for a
            // label that is a string resource. File-based drawables are not inside it, so the icon
            // is resolved later from a second archive.
            File labelApk = writeApk(cacheDir, pkg + ".p1.apk", manifestBytes, arscBytes,
                    new ArrayList<Pair<String, byte[]>>());
            PackageInfo info = pmgr.getPackageArchiveInfo(labelApk.getAbsolutePath(), 0);
            ApplicationInfo ai = info != null ? info.applicationInfo : null;
            if (ai != null) {
                // getPackageArchiveInfo leaves the source paths unset. Pointing them at the
                // rebuilt archive lets the label and icon calls load resources from it.
                ai.sourceDir = labelApk.getAbsolutePath();
                ai.publicSourceDir = labelApk.getAbsolutePath();
            }
            if (ai != null) {
                try {
                    label = pmgr.getApplicationLabel(ai).toString();
                } catch (Throwable t) {
                    label = null;
                }
            }

            // 4) 图标：从 arsc 解析引用，取回对应 entry
            try {
                // ai.icon equal to 0 means no icon attribute was found, so the manifest bytes are
                // scanned directly as a second source.
                Integer iconResId = ai != null && ai.icon != 0 ? Integer.valueOf(ai.icon) : null;
                if (iconResId == null) {
                    try {
                        iconResId = NetShareUtils.findIconResId(manifestBytes);
                    } catch (Throwable t) {
                        iconResId = null;
                    }
                }
                if (iconResId != null) {
                    // 结果未使用
                    String.format("0x%08x", iconResId);
                }
                Map<String, CentralDirEntry> byName = new java.util.HashMap<String, CentralDirEntry>();
                for (CentralDirEntry entry : entries) byName.put(entry.getName(), entry);
                // A LinkedHashMap keeps insertion order, so the resolved path is fetched first,
                // then its sibling variants, then the XML sub-resources. The map keys keep the
                // names unique.
                Map<String, CentralDirEntry> resRefs = new LinkedHashMap<String, CentralDirEntry>();
                if (iconResId != null) {
                    ResourceTable table = null;
                    Throwable err = null;
                    try {
                        table = NetShareUtils.parseResourceTable(arscBytes);
                    } catch (Throwable t) {
                        err = t;
                    }
                    if (err != null) {
                        Log.w("CarApkMeta", pkg + " arsc 解析失败: " + err.getMessage());
                    }
                    // table.getEntry is only reached when parsing succeeded. A null ref leaves
                    // resRefs empty, and the name-based fallback below is used instead.
                    RemoteRef ref = table != null ? table.getEntry(iconResId) : null;
                    // 结果未使用
                    Objects.toString(ref);
                    String refPath = ref != null ? ref.getPath() : null;
                    if (refPath != null) {
                        CentralDirEntry hit = byName.get(refPath);
                        if (hit != null) resRefs.put(refPath, hit);
                        // regionMatches returns false for paths shorter than four characters, so
                        // no bounds check is needed.
                        boolean isXml = refPath.regionMatches(true, refPath.length() - 4, ".xml", 0, 4);
                        // For res/mipmap-xxhdpi/ic_launcher.png, group 1 is mipmap, group 2 is
                        // -xxhdpi, group 3 is ic_launcher and group 4 is png.
                        MatchResult match = resPathPattern.find(refPath, 0);
                        if (match != null) {
                            List<String> groups = match.getGroupValues();
                            String type = groups.get(1);
                            String name = groups.get(3);
                            String ext = groups.get(4);
                            // 同名资源在其它限定符目录下的变体
                            String sibling = "^res/" + Pattern.quote(type) + "(-[^/]*)?/" + Pattern.quote(name)
                                    + "\\." + ext + "$";
                            // For the example above, this matches res/mipmap/ic_launcher.png and
                            // res/mipmap-hdpi/ic_launcher.png, but not
                            // res/drawable/ic_launcher.png. Group 4 has only letters and digits,
                            // so it needs no quoting.
                            Pattern siblingPattern = Pattern.compile(sibling,
                                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                            // At most 8 variants are added, each under 2 MiB uncompressed. This
                            // keeps the number of device round trips bounded.
                            int added = 0;
                            for (CentralDirEntry entry : entries) {
                                if (added >= 8) break;
                                if (siblingPattern.matcher(entry.getName()).matches() && entry.uncompressedSize < 2097152L) {
                                    resRefs.putIfAbsent(entry.getName(), entry);
                                    added++;
                                }
                            }
                            // The extension from the path pattern replaces the earlier suffix test
                            // whenever the pattern matched.
                            isXml = "xml".equalsIgnoreCase(ext);
                        }
                        // XML 图标引用的子资源（名字以 "<name>_" 开头）
                        if (isXml && ref != null) {
                            // table is non-null here because ref can only come from it. The prefix
                            // is the icon name plus an underscore, passed with the ref's type.
                            for (String path : table.findByPrefix(ref.getType(), ref.getKey() + "_")) {
                                CentralDirEntry entry = byName.get(path);
                                if (entry != null) resRefs.putIfAbsent(path, entry);
                            }
                        }
                    }
                }
                // 结果未使用
                resRefs.size();
                new ArrayList<String>(resRefs.keySet()).subList(0, Math.min(4, resRefs.size())).toString();

                // 候选收集：resRefs 命中优先；兜底：名字含 launcher/icon/logo 且后缀为 png/webp/xml。
                // 再用 skipNamePattern 黑名单剔除 splash/widget/notification 等装饰图。
                List<Pair<String, byte[]>> fetched = new ArrayList<Pair<String, byte[]>>();
                java.util.List<CentralDirEntry> picked = new java.util.ArrayList<CentralDirEntry>();
                // Entries reached from the resource table take priority. The name heuristic below
                // runs only when nothing was resolved.
                if (!resRefs.isEmpty()) {
                    picked.addAll(resRefs.values());
                } else {
                    java.util.List<CentralDirEntry> raw = new java.util.ArrayList<CentralDirEntry>();
                    for (CentralDirEntry entry : entries) {
                        if (isIconEntry(entry)) raw.add(entry);
                    }
                    java.util.List<CentralDirEntry> filtered = new java.util.ArrayList<CentralDirEntry>();
                    for (CentralDirEntry entry : raw) {
                        if (!skipNamePattern.containsMatchIn(entry.getName())) filtered.add(entry);
                    }
                    // If the blacklist removes every candidate, the unfiltered list is used so
                    // that some guess still remains.
                    java.util.List<CentralDirEntry> pool = filtered.isEmpty() ? raw : filtered;
                    java.util.LinkedHashMap<String, java.util.List<CentralDirEntry>> byDir = new java.util.LinkedHashMap<String, java.util.List<CentralDirEntry>>();
                    for (CentralDirEntry entry : pool) {
                        String name = entry.getName();
                        int slash = name.lastIndexOf('/');
                        // Grouping by parent directory keeps one file per density or qualifier
                        // folder. A name without a slash is its own group.
                        String dir = slash < 0 ? name : name.substring(0, slash);
                        java.util.List<CentralDirEntry> bucket = byDir.get(dir);
                        if (bucket == null) { bucket = new java.util.ArrayList<CentralDirEntry>(); byDir.put(dir, bucket); }
                        bucket.add(entry);
                    }
                    java.util.List<CentralDirEntry> bestPerDir = new java.util.ArrayList<CentralDirEntry>();
                    for (java.util.Map.Entry<String, java.util.List<CentralDirEntry>> e : byDir.entrySet()) {
                        CentralDirEntry best = null;
                        for (CentralDirEntry entry : e.getValue()) {
                            // Within a folder the largest uncompressed file wins; ties keep the
                            // first one seen in directory order.
                            if (best == null || best.uncompressedSize < entry.uncompressedSize) best = entry;
                        }
                        if (best != null) bestPerDir.add(best);
                    }
                    // Sorts by descending iconPathScore, so mipmap launcher entries are fetched
                    // first. At most 20 are kept.
                    Collections.sort(bestPerDir, (first, second) ->
                            Integer.compare(iconPathScore(second.getName()), iconPathScore(first.getName())));
                    picked.addAll(bestPerDir.subList(0, Math.min(20, bestPerDir.size())));
                }
                // The 4 MiB budget is checked before each fetch, so the last entry can push the
                // total past it. With 3.9 MiB used, a 1 MiB entry is still fetched.
                long budget = 4 * 1024 * 1024;
                for (CentralDirEntry entry : picked) {
                    if (budget <= 0) break;
                    byte[] entryBytes;
                    try {
                        // A single unreadable entry is skipped rather than failing the icon stage.
                        entryBytes = readEntry(conn, target, apkPath, entry);
                    } catch (Throwable t) {
                        entryBytes = null;
                    }
                    if (entryBytes == null) continue;
                    fetched.add(new Pair<String, byte[]>(entry.getName(), entryBytes));
                    budget -= entryBytes.length;
                }

                // 重建 apk（带上取回的资源文件，让 resource resolution 走通）
                File iconApk = writeApk(cacheDir, pkg + ".p2.apk", manifestBytes, arscBytes, fetched);
                // 结果未使用
                iconApk.length();
                fetched.size();
                picked.size();
                resRefs.isEmpty();
                PackageInfo iconInfo = pmgr.getPackageArchiveInfo(iconApk.getAbsolutePath(), 0);
                ApplicationInfo iconAppInfo = iconInfo != null ? iconInfo.applicationInfo : null;
                if (iconAppInfo != null) {
                    iconAppInfo.sourceDir = iconApk.getAbsolutePath();
                    iconAppInfo.publicSourceDir = iconApk.getAbsolutePath();
                    Bitmap bmp;
                    try {
                        // Adaptive or vector icons come back as non-bitmap drawables and are
                        // rendered through toBitmap.
                        bmp = toBitmap(pmgr.getApplicationIcon(iconAppInfo));
                    } catch (Throwable t) {
                        bmp = null;
                    }
                    boolean isDefault = false;
                    if (bmp != null) {
                        try {
                            // A pixel match with the default activity icon means resources did not
                            // resolve. The bitmap is still kept as the icon, and the flag only
                            // drives the log line.
                            isDefault = sameBitmap(bmp, toBitmap(pmgr.getDefaultActivityIcon()));
                        } catch (Throwable t) {
                            isDefault = false;
                        }
                    }
                    icon = bmp;
                    // 结果未使用
                    String.format("0x%08x", iconAppInfo.icon);
                    if (isDefault) {
                        Log.w("CarApkMeta", pkg + " 落到系统默认图标，资源未解析到");
                    }
                } else {
                    Log.w("CarApkMeta", pkg + " getPackageArchiveInfo 返回 null");
                }
            } catch (Exception e) {
                Log.w("CarApkMeta", pkg + " 解析失败: " + e.getMessage());
            }
        } catch (Exception e) {
            // Any exception outside the icon stage discards a label that may already have been
            // read.
            Log.w("CarApkMeta", pkg + " 解析失败: " + e.getMessage());
            return new MetaInfo(null, null);
        } finally {
            try {
                conn.close();
            } catch (Throwable t) {
                // 关闭失败忽略
            }
        }

        if (label != null && labelFile != null) {
            try {
                NetShareUtils.writeFileText(labelFile, label);
            } catch (Throwable t) {
                // 缓存写入失败忽略
            }
        }
        if (icon != null && iconFile != null) {
            try (FileOutputStream out = new FileOutputStream(iconFile)) {
                icon.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Throwable t) {
                // 缓存写入失败忽略
            }
        }
        return new MetaInfo(label, icon);
    }

    /**
     * Scans backward for the end-of-central-directory signature, since that record sits at the end
     * of the file followed only by an optional comment. Reads the entry count, directory size and
     * directory offset from it, then walks the fixed 46-byte central headers. The data array is
     * assumed to hold the last tailWanted bytes of a file of totalSize bytes. An empty list means
     * the directory is not fully inside the slice, so the caller asks for a larger tail.
     */
    public static List<CentralDirEntry> parseCentralDirectory(byte[] data, long totalSize, long tailWanted) {
        int eocdPos = -1;
        // Starting 22 bytes from the end skips positions too close to the end to hold a full
        // record.
        for (int i = data.length - 22; i >= 0; --i) {
            if (data[i] != 80 || data[i + 1] != 75
                    || data[i + 2] != 5 || data[i + 3] != 6) continue;
            eocdPos = i;
            break;
        }
        List<CentralDirEntry> empty = Collections.emptyList();
        if (eocdPos < 0 || eocdPos + 22 > data.length) return empty;

        ByteBuffer eocd = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int  entryCount = eocd.getShort(eocdPos + 10) & 0xFFFF;
        long cdSize     = eocd.getInt(eocdPos + 12) & 0xFFFFFFFFL;
        long cdOffset   = eocd.getInt(eocdPos + 16) & 0xFFFFFFFFL;

        // Absolute file offsets map into the slice by subtracting its start. For a 1,000,000-byte
        // file and a 524,288-byte tail, tailStart is 475,712, and a directory at 990,000 begins at
        // index 514,288.
        long tailStart = totalSize - tailWanted;
        if (cdOffset < tailStart || cdOffset + cdSize > totalSize) return empty;
        int off = (int) (cdOffset - tailStart);

        // Capacity is capped at 4096 because the entry count comes from file data.
        List<CentralDirEntry> result = new ArrayList<CentralDirEntry>(Math.min(entryCount, 4096));
        for (int i = 0; i < entryCount; ++i) {
            if (off + 46 > data.length) break;
            // A missing central-header signature ends the walk. Entries parsed so far are still
            // returned.
            if (eocd.getInt(off) != 33639248) break;
            int method        = eocd.getShort(off + 10) & 0xFFFF;
            long compressed   = eocd.getInt(off + 20) & 0xFFFFFFFFL;
            long uncompressed = eocd.getInt(off + 24) & 0xFFFFFFFFL;
            int  nameLen      = eocd.getShort(off + 28) & 0xFFFF;
            int  extraLen     = eocd.getShort(off + 30) & 0xFFFF;
            int  commentLen   = eocd.getShort(off + 32) & 0xFFFF;
            // Offset 42 holds the local header position that readEntry later uses to cut the entry
            // out.
            long localOff     = eocd.getInt(off + 42) & 0xFFFFFFFFL;
            if (off + 46 + nameLen > data.length) break;
            String name = new String(data, off + 46, nameLen, StandardCharsets.UTF_8);
            result.add(new CentralDirEntry(name, method, compressed, uncompressed, localOff));
            // Each record is 46 fixed bytes plus its variable name, extra and comment fields.
            off += 46 + nameLen + extraLen + commentLen;
        }
        return result;
    }

    /**
     * Cuts one entry out on the device, starting at its local header, fetches it, and inflates it
     * when it is compressed. Throws IllegalArgumentException when the fragment is too short or
     * truncated.
     */
    public static byte[] readEntry(AdbConnection conn, AdbDevice target, String apkPath, CentralDirEntry entry) throws IOException {
        // 30 bytes cover the fixed local header, and 1024 bytes of slack cover its name and extra
        // fields. Any longer header fails the completeness check below.
        long docLen = 30 + 1024 + entry.compressedSize;
        conn.shell(
                "tail -c +" + (1 + entry.localHeaderOffset) + " " + shellQuote(apkPath)
                        + " | head -c " + docLen + " > /data/local/tmp/gse_frag.bin", 60000);
        byte[] fragment;
        try {
            fragment = AdbHelper.pullFile(target, "/data/local/tmp/gse_frag.bin");
        } catch (Throwable err) {
            Log.w("CarApkMeta", "RECV 失败: " + err.getMessage());
            fragment = new byte[0];
        }

        // 若 frag 头部不是 ZIP 头，改用 shell base64 通道
        if (fragment.length < 30 || fragment[0] != 'P' || fragment[1] != 'K') {
            Log.w("CarApkMeta", "frag 经 RECV 头部异常 size=" + fragment.length + " head=" + toHex(fragment, 16) + "，改用 base64 通道");
            try {
                fragment = readBase64Fragment(conn);
            } catch (Throwable err) {
                Log.w("CarApkMeta", "base64 通道失败: " + err.getMessage());
                fragment = new byte[0];
            }
            // 结果未使用
            toHex(fragment, 8);
        }
        if (fragment.length < 30) {
            throw new IllegalArgumentException("frag 过短 " + fragment.length);
        }
        ByteBuffer lh = ByteBuffer.wrap(fragment).order(ByteOrder.LITTLE_ENDIAN);
        // Name and extra lengths are taken from the local header itself, because they can differ
        // from the central directory copy.
        int nameLen  = lh.getShort(26) & 0xFFFF;
        int extraLen = lh.getShort(28) & 0xFFFF;
        int dataOff  = 30 + nameLen + extraLen;
        long needEnd = dataOff + entry.compressedSize;
        if (fragment.length < needEnd) {
            throw new IllegalArgumentException("frag 不完整 " + fragment.length + " < " + needEnd);
        }
        // The int cast is safe here because needEnd is no larger than fragment.length, which was
        // just checked.
        byte[] data = Arrays.copyOfRange(fragment, dataOff, (int) needEnd);

        // Any method other than stored is treated as deflate. The nowrap Inflater matches ZIP's
        // raw deflate stream, which has no zlib header.
        if (entry.method != 0) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Closing the stream does not end an Inflater it was given, so it is ended here.
            Inflater inflater = new Inflater(true);
            try (InputStream raw = new InflaterInputStream(new ByteArrayInputStream(data), inflater)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = raw.read(buf)) > 0) out.write(buf, 0, n);
            } finally {
                inflater.end();
            }
            data = out.toByteArray();
        }
        return data;
    }

    public static String toHex(byte[] data, int max) {
        // Shows at most max bytes as two lowercase hex digits each. For example, bytes 0x50 0x4b
        // give 504b.
        int n = Math.min(data.length, max);
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < n; ++j) sb.append(String.format("%02x", data[j]));
        return sb.toString();
    }

    // 路线 B：adb shell 直接跑 base64，回显 text 全量读到 byte[]
    public static byte[] readBase64Fragment(AdbConnection conn) throws IOException {
        // Reads the fixed fragment path, so it must follow a readEntry shell step that has just
        // written that file.
        String out = conn.shell("base64 /data/local/tmp/gse_frag.bin", 180000);
        // Whitespace is removed because base64 output is wrapped into lines.
        StringBuilder cleaned = new StringBuilder(out.length());
        for (int i = 0; i < out.length(); ++i) {
            char c = out.charAt(i);
            if (!Character.isWhitespace(c)) cleaned.append(c);
        }
        return Base64.decode(cleaned.toString(), Base64.DEFAULT);
    }

    /**
     * Writes the manifest first, then the resource table, then the extra files in list order. Each
     * entry uses ZipOutputStream's default compression. An existing file with the same name is
     * overwritten.
     */
    public static File writeApk(File dir, String name, byte[] manifest, byte[] arsc,
                                List<Pair<String, byte[]>> reslist) throws IOException {
        File out = new File(dir, name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(manifest);
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("resources.arsc"));
            zip.write(arsc);
            zip.closeEntry();
            for (Pair<String, byte[]> p : reslist) {
                zip.putNextEntry(new ZipEntry(p.component1()));
                zip.write(p.component2());
                zip.closeEntry();
            }
        }
        return out;
    }

    // 单引号包裹，防止参数被 shell 解释
    private static String shellQuote(String s) {
        // Each embedded quote closes the quoting, adds an escaped quote, and reopens it. For
        // example, it's becomes 'it'\''s'.
        return "'" + s.replace("'", "'\\''") + "'";
    }

    public static final Regex iconNamePattern =
            new Regex("(launcher|icon|logo)", RegexOption.IGNORE_CASE);

    // 黑名单：装饰类资源名
    public static final Regex skipNamePattern =
            new Regex("(widget|notification|splash|checkbox|mtrl_|empty|banner|background|_bg)", RegexOption.IGNORE_CASE);

    /**
     * Group 2 is the optional qualifier suffix, such as -xxhdpi. The lazy group 1 keeps it out of
     * the type.
     */
    public static final Regex resPathPattern =
            new Regex("^res/([^/]+?)(-[^/]*)?/([^/]+)\\.([A-Za-z0-9]+)$");

    // 图标路径打分：mipmap、ic_launcher/launcher、anydpi 加分，round 减分
    public static final int iconPathScore(String path) {
        // For example, res/mipmap-anydpi-v26/ic_launcher_round.xml scores 1000+500+50-20 = 1530,
        // while res/drawable/launcher_bg.png scores 200.
        String lower = path.toLowerCase(Locale.ROOT);
        int score = lower.contains("/mipmap") ? 1000 : 0;
        if (lower.contains("ic_launcher")) {
            score += 500;
        } else if (lower.contains("launcher")) {
            score += 200;
        }
        if (lower.contains("anydpi")) {
            score += 50;
        }
        return lower.contains("round") ? score - 20 : score;
    }

    public static boolean isIconEntry(CentralDirEntry entry) {
        String name = entry.getName();
        if (!name.startsWith("res/")) return false;
        String lower = name.toLowerCase(Locale.ROOT);
        // Only mipmap and drawable folders qualify, including their qualified variants such as
        // drawable-hdpi.
        if (!lower.contains("/mipmap") && !lower.contains("/drawable")) return false;
        int dot = name.lastIndexOf('.');
        String ext = (dot < 0 ? "" : name.substring(dot + 1)).toLowerCase(Locale.ROOT);
        if (!ext.equals("png") && !ext.equals("webp") && !ext.equals("xml")) return false;
        // 名字必须命中 launcher/icon/logo 才放行
        int slash = name.lastIndexOf('/');
        String fileName = slash < 0 ? name : name.substring(slash + 1);
        if (!iconNamePattern.containsMatchIn(fileName)) return false;
        // Files over 400 KiB are skipped to keep each fetch small.
        if (entry.uncompressedSize > 400 * 1024) return false;
        return true;
    }

    public static Bitmap toBitmap(Drawable d) {
        if (d instanceof BitmapDrawable) {
            return ((BitmapDrawable) d).getBitmap();
        }
        // Drawables without an intrinsic size, such as solid colours, are drawn at 96 by 96.
        int w = d.getIntrinsicWidth()  > 0 ? d.getIntrinsicWidth()  : 96;
        int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : 96;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        d.draw(canvas);
        return bmp;
    }

    /**
     * Different sizes are never equal. Otherwise every ARGB pixel is compared, which needs two int
     * arrays of width times height.
     */
    public static boolean sameBitmap(Bitmap bitmap, Bitmap other) {
        if (bitmap.getWidth() != other.getWidth() || bitmap.getHeight() != other.getHeight()) return false;
        int[] pa = new int[bitmap.getWidth() * bitmap.getHeight()];
        int[] pb = new int[other.getWidth() * other.getHeight()];
        bitmap.getPixels(pa, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        other.getPixels(pb, 0, other.getWidth(), 0, 0, other.getWidth(), other.getHeight());
        return Arrays.equals(pa, pb);
    }
}
