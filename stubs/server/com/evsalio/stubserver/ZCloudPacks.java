// Stand-in for the app's cloud server: the TTS packs of the resource list (zResource_V1). Each
// folder packs/<name>/ (holding xreader/tts/<role>/intr and the role's files) is one pack,
// zipped on demand (same bytes every time, so the size is stable) and served as <name>.zip.
package com.evsalio.stubserver;

import com.caldara.zpackage.resourcedown.zResource_V1;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class ZCloudPacks
{
	static final String URL_DIR = "/packs/";
	static final String FORMAT = ".zip";
	/** Fixed entry time (2000-01-01 UTC) so the zip bytes depend only on the files. */
	private static final long ENTRY_TIME = 946684800000L;

	private final File mRoot;

	ZCloudPacks(File root)
	{
		mRoot = root;
	}

	/** One entry per pack folder, its URL under base (e.g. "http://www.soap-host.example:2225"). */
	zResource_V1.zResourceData[] zList(String base)
	{
		List<zResource_V1.zResourceData> out = new ArrayList<zResource_V1.zResourceData>();
		for (File pack : zPacks())
		{
			byte[] zip = zZip(pack.getName());
			if (zip == null)
			{
				continue;
			}
			String url = base + URL_DIR + pack.getName() + FORMAT;
			out.add(new zResource_V1.zResourceData(pack.getName(), url, FORMAT,
					zResource_V1.zTYPE_PACK_TTS, zDescribe(pack), zip.length + " bytes"));
		}
		return out.toArray(new zResource_V1.zResourceData[out.size()]);
	}

	/** The pack zipped (entries relative to the pack folder), or null when there is no such pack. */
	byte[] zZip(String name)
	{
		File pack = null;
		for (File p : zPacks())
		{
			if (p.getName().equals(name))
			{
				pack = p;
			}
		}
		if (pack == null)
		{
			return null;
		}
		List<String> files = new ArrayList<String>();
		zCollect(pack, "", files);
		if (files.isEmpty())
		{
			return null;
		}
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(bytes);
			for (String rel : files)
			{
				ZipEntry e = new ZipEntry(rel);
				e.setTime(ENTRY_TIME);
				zip.putNextEntry(e);
				zip.write(Files.readAllBytes(new File(pack, rel).toPath()));
				zip.closeEntry();
			}
			zip.close();
			return bytes.toByteArray();
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/** Pack folders with URL-safe names, sorted. */
	private List<File> zPacks()
	{
		List<File> out = new ArrayList<File>();
		File[] files = mRoot.listFiles();
		if (files != null)
		{
			Arrays.sort(files);
			for (File f : files)
			{
				if (f.isDirectory() && f.getName().matches("[A-Za-z0-9._-]+"))
				{
					out.add(f);
				}
			}
		}
		return out;
	}

	private static void zCollect(File dir, String prefix, List<String> out)
	{
		File[] files = dir.listFiles();
		if (files == null)
		{
			return;
		}
		Arrays.sort(files);
		for (File f : files)
		{
			if (f.isDirectory())
			{
				zCollect(f, prefix + f.getName() + "/", out);
			}
			else if (f.isFile())
			{
				out.add(prefix + f.getName());
			}
		}
	}

	/** "Voices: Lark (iflytek), Owl (ej)" from the roles' intr files. */
	private static String zDescribe(File pack)
	{
		StringBuilder sb = new StringBuilder();
		File[] roles = new File(pack, "xreader/tts").listFiles();
		if (roles != null)
		{
			Arrays.sort(roles);
			for (File role : roles)
			{
				File intr = new File(role, "intr");
				if (!intr.isFile())
				{
					continue;
				}
				String name = role.getName();
				String provider = "";
				try
				{
					for (String line : Files.readAllLines(intr.toPath(), StandardCharsets.UTF_8))
					{
						if (line.startsWith("name="))
						{
							name = zQuoted(line, name);
						}
						else if (line.startsWith("provider="))
						{
							provider = zQuoted(line, provider);
						}
					}
				}
				catch (IOException e)
				{
					continue;
				}
				sb.append(sb.length() > 0 ? ", " : "Voices: ").append(name);
				if (provider.length() > 0)
				{
					sb.append(" (").append(provider).append(')');
				}
			}
		}
		return sb.length() > 0 ? sb.toString() : pack.getName();
	}

	private static String zQuoted(String line, String fallback)
	{
		int a = line.indexOf('"');
		int b = line.lastIndexOf('"');
		return a >= 0 && b > a ? line.substring(a + 1, b) : fallback;
	}
}
