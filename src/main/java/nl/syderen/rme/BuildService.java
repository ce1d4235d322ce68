/*
 * Stages a web bundle from classpath resources into a local folder, fills placeholders in its HTML
 * and script files, then creates the remote folder over ssh and uploads the folder with scp. build
 * fills a per-build folder and stores its file and HTTP roots on the Build; publish copies that
 * build folder into a per-portal folder, swaps in fresh resource copies of the pages that carry
 * placeholders, and uploads it. publish reads build.file_root, so build must have run for that
 * Build first. Tool paths, host, port, user, base path and key come from system properties read
 * once when the class loads.
 */
package nl.syderen.rme;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import log.Log;

import nl.syderen.rme.dao.Build;
import nl.syderen.rme.dao.Portal;
import nl.milavel.rme.common.Hash;

import org.apache.commons.io.FileUtils;

public class BuildService {
	// settings: the system properties cdn.sshPath, cdn.scpPath and so on
	static String sshPath = System.getProperty("cdn.sshPath", "C:/Users/builder/work/project/plink.exe");
	static String scpPath = System.getProperty("cdn.scpPath", "C:/Users/builder/work/project/pscp.exe");
	static String remoteHost = System.getProperty("cdn.remoteHost", "host.example");
	/**
	 * Integer.getInteger falls back to 8192 both when the property is absent and when it is not a
	 * parsable int.
	 */
	static int remotePort = Integer.getInteger("cdn.remotePort", 8192);
	static String remoteUser = System.getProperty("cdn.remoteUser", "root");
	static String remoteBasePath = System.getProperty("cdn.remoteBasePath", "/home/websites/domains/cdn.host.example");
	static String authKeyPath = System.getProperty("cdn.authKeyPath", "C:/Users/builder/work/project/id_rsa.ppk");

	public static void build(Build build) {
		Log.info("Building: " + build);

		// One relative path serves the local folder, the remote target and http_root; for example
		// build 7 gives manui-cdn/build-7 under both roots.
		final String relPath = "manui-cdn/build-" + build.id;
		final File buildDir = new File("C:/Users/builder/work/project/apache-www", relPath);

		final String srcPath = buildDir.getAbsolutePath() + "/";
		final String dstPath = remoteBasePath + "/" + relPath + "/";
		
		build.file_root = srcPath;
		build.http_root = "http://cdn.host.example/" + relPath;
		// The record gets both roots before any file work, so an exception thrown later still
		// leaves it pointing at a folder that may be incomplete.
		build.update();

		// Placeholders are replaced in this copy, never in the resources; copyDirectory creates
		// buildDir if needed and overwrites files that already exist there.
		copyResourceDir("assets/manui-html5", buildDir);

		// The placeholder includes its single quotes, so the script receives the layout JSON as a
		// literal rather than as a string; a null layout makes String.replace throw
		// NullPointerException.
		replaceFileContent(new File(buildDir, "app/manui-context-build.js"), "'[[suitecrm_model]]'", build.suitecrm_layout_json);

		replaceFileContent(new File(buildDir, "app/form.html"), "[[build_http_root]]", build.http_root);
		replaceLineContaining(new File(buildDir, "app/form.html"), "[[portal_style_url]]", "");

		replaceFileContent(new File(buildDir, "app/import.html"), "[[build_http_root]]", build.http_root);
		replaceFileContent(new File(buildDir, "app/import.html"), "[[portal_http_root]]", build.http_root);

		ssh(sshPath, remoteHost, remotePort, remoteUser, authKeyPath, "mkdir -p " + dstPath);
		// scp -r copies the folder itself, so its target is the folder above dstPath
		scp(scpPath, remoteHost, remotePort, remoteUser, authKeyPath, srcPath, remoteBasePath + "/manui-cdn/");
	}

	public static void publish(Portal portal, Build build) {
		Log.info("Publishing: " + portal);

		final String relPath = "manui-cdn/portal-" + portal.id;

		// Precondition: the resource must exist and must be a plain folder on disk, because its
		// URL path is opened as a File.
		final File resourceDir = getResourceAsFile("assets/manui-html5");
		final File portalDir = new File("C:/Users/builder/work/project/apache-www", relPath);
		final File buildDir = new File(build.file_root);

		final String srcPath = portalDir.getAbsolutePath() + "/";
		final String dstPath = remoteBasePath + "/" + relPath + "/";

		// Example: portal 3 gets manui-cdn/portal-3, and the record is updated before any files
		// are copied.
		portal.build = build.getKey();
		portal.http_root = "http://cdn.host.example/" + relPath;
		portal.update();

		try {
			// copyDirectory deletes nothing, so files left in portalDir by an earlier publish that
			// no longer exist in the build stay in place.
			FileUtils.copyDirectory(buildDir, portalDir);
		} catch (IOException exc) {
			throw new IllegalStateException(exc);
		}
		
		// the build's form page has lost its style line: take a fresh copy from the resources
		copyResourceFile("assets/manui-html5/app/form.html", new File(portalDir, "app/form.html"));
		replaceFileContent(new File(portalDir, "app/form.html"), "[[build_http_root]]", build.http_root);

		if (portal.style_url == null)
			replaceLineContaining(new File(portalDir, "app/form.html"), "[[portal_style_url]]", "");
		else
			replaceFileContent(new File(portalDir, "app/form.html"), "[[portal_style_url]]", portal.style_url);

		// overwrite the import page and context script with fresh copies from the resources

		final File resourceImport = new File(resourceDir, "app/import.html");
		final File portalImport = new File(portalDir, "app/import.html");

		try {
			// The build's import page already had its portal placeholder filled with the build
			// root, so a fresh copy is needed before the portal root can go in.
			FileUtils.copyFile(resourceImport, portalImport);
		} catch (IOException exc) {
			throw new IllegalStateException(exc);
		}

		replaceFileContent(portalImport, "[[build_http_root]]", build.http_root);
		replaceFileContent(portalImport, "[[portal_http_root]]", portal.http_root);

		final File resourceContext = new File(resourceDir, "app/manui-context-portal.js");
		final File portalContext = new File(portalDir, "app/manui-context-portal.js");

		try {
			FileUtils.copyFile(resourceContext, portalContext);
		} catch (IOException exc) {
			throw new IllegalStateException(exc);
		}

		// String.valueOf turns a null name into the text "null" instead of throwing.
		replaceFileContent(portalContext, "[[portal_id]]", String.valueOf(portal.name));

		ssh(sshPath, remoteHost, remotePort, remoteUser, authKeyPath, "mkdir -p " + dstPath);
		// scp -r copies the folder itself, so its target is the folder above dstPath
		scp(scpPath, remoteHost, remotePort, remoteUser, authKeyPath, srcPath, remoteBasePath + "/manui-cdn/");
	}

	private static File getResourceAsFile(String resourcePath) {
		return new File(BuildService.class.getClassLoader().getResource(resourcePath).getPath());
	}

	private static void copyResourceFile(String resourcePath, File dst) {
		final File src = getResourceAsFile(resourcePath);
		try {
			FileUtils.copyFile(src, dst);
		} catch (IOException exc) {
			throw new IllegalStateException("Error copying files", exc);
		}
	}

	private static void copyResourceDir(String resourcePath, File dst) {
		final File src = getResourceAsFile(resourcePath);
		try {
			FileUtils.copyDirectory(src, dst);
		} catch (IOException exc) {
			throw new IllegalStateException("Error copying files", exc);
		}
	}

	/**
	 * Reads the whole file as UTF-8, replaces every literal (non-regex) occurrence and writes it
	 * back; when nothing matches the file is still rewritten with the same content, and any
	 * IOException surfaces as IllegalStateException.
	 */
	private static void replaceFileContent(File file, String find, String replaceWith) {
		try {
			final Charset charset = Charset.forName("UTF-8");
			final Path path = Paths.get(file.getAbsolutePath());
			byte[] raw = Files.readAllBytes(path);
			String txt = new String(raw, charset);
			txt = txt.replace(find, replaceWith);
			raw = txt.getBytes(charset);
			Files.write(path, raw);
		} catch (IOException exc) {
			throw new IllegalStateException(exc);
		}
	}

	/**
	 * Blanks the whole line rather than removing it and rewrites every line ending as LF; for
	 * example "a\r\nX[[p]]\r\nb" becomes "a\n\nb\n". split drops trailing empty strings, so
	 * trailing blank lines are lost.
	 */
	private static void replaceLineContaining(File file, String find, String replaceWith) {
		try {
			final Charset charset = Charset.forName("UTF-8");
			final Path path = Paths.get(file.getAbsolutePath());
			byte[] raw = Files.readAllBytes(path);
			String txt = new String(raw, charset);
			StringBuilder out = new StringBuilder();
			for (String line: txt.split("(\\r\\n)|(\\r)|(\\n)")) {
				if (line.contains(find))
					line = replaceWith;
				out.append(line).append("\n");
			}
			txt = out.toString();
			raw = txt.getBytes(charset);
			Files.write(path, raw);
		} catch (IOException exc) {
			throw new IllegalStateException(exc);
		}
	}

	private static void ssh(String sshPath, String sshHost, int sshPort, String sshUser, String sshKeyPath,
			String command) {
		byte[] stdout = null;
		String keyChecking = null;

		// the host key must be known beforehand: plink and pscp refuse an unknown one in batch mode
		if (System.getProperty("os.name").contains("Windows")) {
			keyChecking = "-batch";
		} else {
			keyChecking = "-oStrictHostKeyChecking=yes";
		}

		// With stdout null, exec writes nothing to the child's input; the remote command goes as a
		// single argument.
		exec(stdout, sshPath, keyChecking, "-p", String.valueOf(sshPort), "-i", sshKeyPath, "-l", sshUser, sshHost,
				command);
	}

	private static void scp(String scpPath, String scpHost, int scpPort, String scpUser, String scpKeyPath,
			String srcPath, String dstPath) {
		byte[] stdout = null;
		String keyChecking = null;

		// the host key must be known beforehand: plink and pscp refuse an unknown one in batch mode
		if (System.getProperty("os.name").contains("Windows")) {
			keyChecking = "-batch";
		} else {
			keyChecking = "-oStrictHostKeyChecking=yes";
		}

		// For scp the lowercase -p preserves file times and the port goes with -P, unlike ssh,
		// where -p is the port.
		exec(stdout, scpPath, keyChecking, "-p", "-P", String.valueOf(scpPort), "-i", scpKeyPath, "-r", srcPath,
				scpUser + "@" + scpHost + ":" + dstPath);
	}

	/**
	 * Null arguments are dropped, so a caller can pass an optional flag as null; the child runs
	 * with the remaining arguments.
	 */
	private static void exec(byte[] stdout, String... args) {
		System.out.println(Arrays.toString(args));

		try {
			List<String> list = new ArrayList<>();
			for (String arg : args)
				if (arg != null)
					list.add(arg);

			// The array form starts the program directly with no shell, so each argument arrives
			// unsplit and unquoted.
			final Process process = Runtime.getRuntime().exec(list.toArray(new String[list.size()]));

			// Both output streams are handed to Hash.copy on separate threads while this thread
			// waits, so the child does not stall on a full pipe.
			for (final InputStream std : new InputStream[] { process.getInputStream(), process.getErrorStream() }) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Hash.copy(std, System.out);
						} catch (IOException exc) {
							exc.printStackTrace();

						}
					}
				}).start();
			}
			// Closing the input after writing lets the child see end of input; when stdout is null
			// the input stays open.
			if (stdout != null) {
				OutputStream out = process.getOutputStream();
				out.write(stdout);
				out.flush();
				out.close();
			}

			// waitFor does not wait for the reader threads, so child output can appear after the
			// exit-code line.
			int exitCode = process.waitFor();
			System.out.println("exit-code:" + exitCode);
			// A nonzero exit ends in IllegalStateException; build and publish do not catch it, so
			// a failed ssh stops the scp that follows.
			if (exitCode != 0)
				throw new IllegalStateException("exit-code:" + exitCode);
		} catch (IOException | InterruptedException exc) {
			throw new IllegalStateException(exc);
		}
	}
}
