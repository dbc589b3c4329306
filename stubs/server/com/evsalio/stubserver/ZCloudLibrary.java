// Stand-in for the app's cloud server: the book library. Channel tree (zBB_V3) and book
// sections (zBR_V2) are read from a folder tree: folders "N-name" are channels, files
// "N-title.txt" are books (paragraphs separated by blank lines). A folder holding sub-folders
// is a channel of channels (its .txt files are ignored); a folder without sub-folders is an end
// channel whose items are its books. The tree is read again on every request.
package com.evsalio.stubserver;

import com.caldara.zpackage.book.zBooksRead_V2;
import com.caldara.zpackage.brower.ZBooksBrower_V3;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.zip.CRC32;

final class ZCloudLibrary
{
	/** Longest section in characters; a longer paragraph is split (writeUTF limit is 65535 bytes). */
	static final int MAX_SECTION_CHARS = 8000;

	private final File mRoot;

	ZCloudLibrary(File root)
	{
		mRoot = root;
	}

	/** One channel folder with its ids, e.g. {1,2} for "1-Stories/2-Hills". */
	private static final class Channel
	{
		final int[] ids;
		final File dir;

		Channel(int[] ids, File dir)
		{
			this.ids = ids;
			this.dir = dir;
		}
	}

	// ---------------------------------------------------------------- zBB_V3

	/**
	 * Fills the reply: the requested dir first, then the latest list, then the recommended list.
	 */
	void zBrowse(ZBooksBrower_V3 pack)
	{
		ZBooksBrower_V3.sRequest req = (ZBooksBrower_V3.sRequest) pack.zGetRequestPackage();
		String dir = req.mDirBrower == null ? "/" : req.mDirBrower;
		ZBooksBrower_V3.SubResponse[] subs = new ZBooksBrower_V3.SubResponse[3];
		subs[0] = zSubFor(dir, req.mVersionInfo);
		subs[1] = zSubFor(ZBooksBrower_V3.zChannelLatest, req.mVersionChannelLatest);
		subs[2] = zSubFor(ZBooksBrower_V3.zChannelRecommend, req.mVersionChannelRecommend);
		pack.zServerSetResponse(subs);
	}

	private ZBooksBrower_V3.SubResponse zSubFor(String dir, long known)
	{
		ZBooksBrower_V3.SubResponse sub = new ZBooksBrower_V3.SubResponse();
		sub.mVersionInfoRequest = known;
		sub.mDirBrowerRequest = dir;
		List<String> content = new ArrayList<String>();
		if (ZBooksBrower_V3.zChannelLatest.equals(dir))
		{
			sub.mDirBrower = dir;
			for (Channel ch : zEndChannels())
			{
				List<File> books = zBooks(ch.dir);
				if (books.isEmpty())
				{
					continue;
				}
				File last = books.get(books.size() - 1);
				zAddItem(sub, zIdsString(ch.ids) + ":" + zTitle(last.getName()), zDisplayPath(ch));
				content.add(zRead(last));
			}
		}
		else if (ZBooksBrower_V3.zChannelRecommend.equals(dir))
		{
			sub.mDirBrower = dir;
			List<Channel> chs = zEndChannels();
			final List<Long> sizes = new ArrayList<Long>();
			for (Channel ch : chs)
			{
				long size = 0;
				for (File book : zBooks(ch.dir))
				{
					size += book.length();
				}
				sizes.add(size);
			}
			// Most to read first; the sort is stable, so equal sizes keep tree order.
			Integer[] order = new Integer[chs.size()];
			for (int i = 0; i < order.length; i++)
			{
				order[i] = i;
			}
			Arrays.sort(order, Comparator.comparingLong((Integer i) -> sizes.get(i)).reversed());
			for (Integer i : order)
			{
				Channel ch = chs.get(i);
				int n = zBooks(ch.dir).size();
				if (n > 0)
				{
					zAddItem(sub, zIdsString(ch.ids) + ":" + zTitle(ch.dir.getName()),
							n + (n == 1 ? " book" : " books") + " in " + zDisplayPath(ch));
				}
			}
		}
		else
		{
			int[] ids = zPathIds(dir);
			File folder = zFind(ids);
			if (folder == null)
			{
				// Unknown channel: an empty channel list, so the client goes back up.
				sub.mDirBrower = dir;
				sub.mIsChannelEnd = false;
			}
			else
			{
				Channel ch = new Channel(ids, folder);
				sub.mDirBrower = zNamedPath(ch);
				List<File> children = zChannels(folder);
				sub.mIsChannelEnd = children.isEmpty() && !folder.equals(mRoot);
				if (sub.mIsChannelEnd)
				{
					for (File book : zBooks(folder))
					{
						String text = zRead(book);
						zAddItem(sub, zStripTxt(book.getName()), zIntro(text));
						content.add(text);
					}
				}
				else
				{
					for (File child : children)
					{
						zAddItem(sub, child.getName(), zChildrenSummary(child));
					}
				}
			}
		}
		sub.mVersionInfo = zVersion(sub, content);
		if (sub.mVersionInfo == known)
		{
			// Unchanged: the client ignores the items, so none are sent.
			sub.mItems.clear();
		}
		return sub;
	}

	private static void zAddItem(ZBooksBrower_V3.SubResponse sub, String name, String intro)
	{
		ZBooksBrower_V3.SubResponse.Item it = sub.zNewItem();
		it.Name = name;
		it.Introduction = intro;
		sub.mItems.add(it);
	}

	/** Non-zero version from everything the reply shows plus the books' text. */
	private static long zVersion(ZBooksBrower_V3.SubResponse sub, List<String> content)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(sub.mDirBrower).append('\n').append(sub.mIsChannelEnd).append('\n');
		for (ZBooksBrower_V3.SubResponse.Item it : sub.mItems)
		{
			sb.append(it.Name).append('\n').append(it.Introduction).append('\n');
		}
		for (String text : content)
		{
			sb.append(text).append('\n');
		}
		return zHash(sb.toString());
	}

	static long zHash(String s)
	{
		CRC32 crc = new CRC32();
		crc.update(s.getBytes(StandardCharsets.UTF_8));
		long v = crc.getValue();
		return v == 0 ? 1 : v;
	}

	/** Intro of a book: its first sentence, at most 60 characters. */
	private static String zIntro(String text)
	{
		List<String> paras = zParagraphs(text);
		if (paras.isEmpty())
		{
			return "";
		}
		String first = paras.get(0);
		int dot = first.indexOf(". ");
		if (dot > 0)
		{
			first = first.substring(0, dot + 1);
		}
		if (first.length() > 60)
		{
			int cut = first.lastIndexOf(' ', 57);
			first = first.substring(0, cut > 20 ? cut : 57) + "...";
		}
		return first;
	}

	/** Intro of a channel item: the titles of what it holds. */
	private String zChildrenSummary(File dir)
	{
		List<File> children = zChannels(dir);
		List<File> list = children.isEmpty() ? zBooks(dir) : children;
		StringBuilder sb = new StringBuilder();
		for (File f : list)
		{
			if (sb.length() > 0)
			{
				sb.append(", ");
			}
			sb.append(zTitle(f.getName()));
		}
		String s = sb.toString();
		return s.length() > 80 ? s.substring(0, 77) + "..." : s;
	}

	// ---------------------------------------------------------------- zBR_V2

	/**
	 * Fills the reply with sections [start, start+length) clamped to the total, at least one when
	 * start is below the total. A client holding another version of the book gets sections from 0.
	 */
	void zReadBook(zBooksRead_V2 pack, boolean permitted)
	{
		int start = Math.max(0, pack.zServerSectionRequestStart());
		if (!permitted)
		{
			pack.zServerSetResponse(zBooksRead_V2.zErr_PERMISSION, 0, 0, start, null);
			return;
		}
		File book = zFindBook(pack.zServerGetPath());
		if (book == null)
		{
			pack.zServerSetResponse(zBooksRead_V2.zERR_NOFILE, 0, 0, start, null);
			return;
		}
		String text = zRead(book);
		List<String> sections = zSections(text);
		if (sections.isEmpty())
		{
			pack.zServerSetResponse(zBooksRead_V2.zErr_NOSECTION, 0, 0, start, null);
			return;
		}
		long version = zHash(zStripTxt(book.getName()) + "\n" + text);
		long known = pack.zServerGetVersion();
		if (known != 0 && known != version)
		{
			start = 0;
		}
		int total = sections.size();
		int len = Math.max(1, pack.zServerSectionRequestLen());
		ArrayList<String> out = new ArrayList<String>();
		for (int i = start; i < total && i - start < len; i++)
		{
			out.add(sections.get(i));
		}
		pack.zServerSetResponse("", version, total, start, out);
	}

	/** "/1/2/1-Title" gives the book "1-Title.txt" in channel {1,2} (by name, else by number). */
	private File zFindBook(String path)
	{
		if (path == null)
		{
			return null;
		}
		int slash = path.lastIndexOf('/');
		String name = path.substring(slash + 1);
		File dir = zFind(zPathIds(slash > 0 ? path.substring(0, slash) : "/"));
		if (dir == null || name.length() == 0 || dir.equals(mRoot) || !zChannels(dir).isEmpty())
		{
			return null;
		}
		int index = zIndex(name);
		File byIndex = null;
		for (File book : zBooks(dir))
		{
			if (zStripTxt(book.getName()).equals(name))
			{
				return book;
			}
			if (index > 0 && zIndex(book.getName()) == index)
			{
				byIndex = book;
			}
		}
		return byIndex;
	}

	/** Paragraphs of the text, each split further when longer than MAX_SECTION_CHARS. */
	static List<String> zSections(String text)
	{
		List<String> out = new ArrayList<String>();
		for (String p : zParagraphs(text))
		{
			while (p.length() > MAX_SECTION_CHARS)
			{
				int cut = p.lastIndexOf(". ", MAX_SECTION_CHARS - 2);
				cut = cut > 0 ? cut + 1 : MAX_SECTION_CHARS;
				out.add(p.substring(0, cut).trim());
				p = p.substring(cut).trim();
			}
			if (p.length() > 0)
			{
				out.add(p);
			}
		}
		return out;
	}

	/** Blank-line separated paragraphs, inner line breaks turned into spaces. */
	static List<String> zParagraphs(String text)
	{
		List<String> out = new ArrayList<String>();
		StringBuilder cur = new StringBuilder();
		for (String line : text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1))
		{
			String t = line.trim();
			if (t.length() == 0)
			{
				if (cur.length() > 0)
				{
					out.add(cur.toString());
					cur.setLength(0);
				}
			}
			else
			{
				if (cur.length() > 0)
				{
					cur.append(' ');
				}
				cur.append(t);
			}
		}
		if (cur.length() > 0)
		{
			out.add(cur.toString());
		}
		return out;
	}

	// ---------------------------------------------------------------- the tree

	/** Every end channel (folder without sub-folders, not the root) in tree order. */
	private List<Channel> zEndChannels()
	{
		List<Channel> out = new ArrayList<Channel>();
		zCollectEnd(mRoot, new int[0], out);
		return out;
	}

	private void zCollectEnd(File dir, int[] ids, List<Channel> out)
	{
		List<File> children = zChannels(dir);
		if (children.isEmpty())
		{
			if (ids.length > 0)
			{
				out.add(new Channel(ids, dir));
			}
			return;
		}
		for (File child : children)
		{
			int[] sub = Arrays.copyOf(ids, ids.length + 1);
			sub[ids.length] = zIndex(child.getName());
			zCollectEnd(child, sub, out);
		}
	}

	/** Folder for the ids; {} and {0} are the root; null when absent. */
	private File zFind(int[] ids)
	{
		File dir = mRoot;
		if (ids.length == 1 && ids[0] == 0)
		{
			return dir;
		}
		for (int id : ids)
		{
			File next = null;
			for (File child : zChannels(dir))
			{
				if (zIndex(child.getName()) == id)
				{
					next = child;
					break;
				}
			}
			if (next == null)
			{
				return null;
			}
			dir = next;
		}
		return dir;
	}

	/** Sub-folders named "N-name" (N >= 1), ordered by N. */
	private static List<File> zChannels(File dir)
	{
		return zList(dir, true);
	}

	/** Files named "N-title.txt" (N >= 1), ordered by N. */
	private static List<File> zBooks(File dir)
	{
		return zList(dir, false);
	}

	private static List<File> zList(File dir, boolean folders)
	{
		List<File> out = new ArrayList<File>();
		File[] files = dir.listFiles();
		if (files == null)
		{
			return out;
		}
		for (File f : files)
		{
			if (zIndex(f.getName()) < 1)
			{
				continue;
			}
			if (folders ? f.isDirectory() : (f.isFile() && f.getName().endsWith(".txt")))
			{
				out.add(f);
			}
		}
		out.sort(Comparator.comparingInt((File f) -> zIndex(f.getName())).thenComparing(File::getName));
		return out;
	}

	/** "/1-Stories/2-Hills" for {1,2}; "/" for the root. */
	private String zNamedPath(Channel ch)
	{
		if (ch.dir.equals(mRoot))
		{
			return "/";
		}
		String path = "";
		for (File f = ch.dir; f != null && !f.equals(mRoot); f = f.getParentFile())
		{
			path = "/" + f.getName() + path;
		}
		return path;
	}

	/** "Stories / Hills" for {1,2}. */
	private String zDisplayPath(Channel ch)
	{
		String path = "";
		for (File f = ch.dir; f != null && !f.equals(mRoot); f = f.getParentFile())
		{
			path = zTitle(f.getName()) + (path.length() > 0 ? " / " + path : "");
		}
		return path;
	}

	/** "/1/2" or "/1-Stories/2-Hills" gives {1,2}; "/" gives {0}; bad parts give -1 (no match). */
	static int[] zPathIds(String path)
	{
		List<Integer> ids = new ArrayList<Integer>();
		for (String part : path.split("/"))
		{
			if (part.length() == 0)
			{
				continue;
			}
			int dash = part.indexOf('-');
			try
			{
				ids.add(Integer.parseInt(dash > 0 ? part.substring(0, dash) : part));
			}
			catch (NumberFormatException e)
			{
				ids.add(-1);
			}
		}
		if (ids.isEmpty())
		{
			return new int[]{0};
		}
		int[] out = new int[ids.size()];
		for (int i = 0; i < out.length; i++)
		{
			out[i] = ids.get(i);
		}
		return out;
	}

	/** {1,2} gives "1-2", the form of a latest/recommended item's ids. */
	private static String zIdsString(int[] ids)
	{
		StringBuilder sb = new StringBuilder();
		for (int id : ids)
		{
			if (sb.length() > 0)
			{
				sb.append('-');
			}
			sb.append(id);
		}
		return sb.toString();
	}

	/** "12-Title.txt" gives 12; no number before '-' gives -1. */
	static int zIndex(String name)
	{
		int dash = name.indexOf('-');
		if (dash <= 0)
		{
			return -1;
		}
		try
		{
			return Integer.parseInt(name.substring(0, dash));
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	/** "12-Title.txt" gives "Title". */
	static String zTitle(String name)
	{
		name = zStripTxt(name);
		int dash = name.indexOf('-');
		return dash > 0 ? name.substring(dash + 1) : name;
	}

	private static String zStripTxt(String name)
	{
		return name.endsWith(".txt") ? name.substring(0, name.length() - 4) : name;
	}

	private static String zRead(File f)
	{
		try
		{
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			return "";
		}
	}
}
