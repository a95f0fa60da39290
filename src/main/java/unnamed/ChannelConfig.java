/*
 * Reads channel and command settings from the MIDlet's application properties, and falls back to
 * fixed defaults when a property is absent or empty. getCommand decodes the command property
 * through parseCommand. It then collects every semicolon-terminated entry tagged with the
 * requested number and picks one by the current second, so repeated calls spread over the entries.
 * The four channel getters return their property strings unchanged.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * 
 * 渠道命令解析模块
 * 
 */
public final class ChannelConfig
{
	/**
	 * Source of every property read here; every getter calls getAppProperty on it, so it must not
	 * be null.
	 */
	private MIDlet midlet;

	public ChannelConfig(MIDlet midlet)
	{
		this.midlet = midlet;
	}

	/**
	 * 根据发送指定的指令读取送到哪一条信道
	 * 
	 * @return [0]为短信指令，[1]为服务号码；格式错误时返回null。
	 */
	public final String[] getCommand(int cmu)
	{
		// 获取渠道参数
		String sCmd = midlet.getAppProperty("SINA_COMMAND");
		if(sCmd == null || sCmd.equals(""))
		{
			//取默认值
			sCmd = "2#100000001,ADE;1#1000000002,MFABCA;";
		}else
		{
			// A supplied property is always decoded first; only the built-in default is used as
			// plain text.
			sCmd = parseCommand(sCmd);
		}

		String cmdn[] = new String[5];
		// Entries look like number#server,command; and each value starts two characters after the
		// match, so for cmu 3 the text "3#555,ABC;" yields the entry "555,ABC".
		int nIndexIDStart = sCmd.indexOf(cmu + "#");
		int nIndexIDEnd;
		int index = 0;
		while(nIndexIDStart != -1)
		{
			nIndexIDEnd = sCmd.indexOf(";", nIndexIDStart);
			if(nIndexIDEnd == -1)
			{
				return null;
			}
			//截取以";"隔开的条目
			cmdn[index++] = sCmd.substring(nIndexIDStart + 2, nIndexIDEnd);
			//找下一条
			nIndexIDStart = sCmd.indexOf(cmu + "#", nIndexIDEnd);
		}
		if(index == 0)
		{
			return null;
		}
		//有资格的就index个，平均使用，利用时间随机，返回服务器号和短信指令
		long time = Game.currentTime();
		long second = time / 1000;
		// With 3 matching entries and a clock of 7000 ms, second is 7 and choice is 7 % 3 = 1, the
		// second entry.
		int choice = (int)second % index;
		String cmds[] = new String[2];
		nIndexIDEnd = cmdn[choice].indexOf(",");
		if(nIndexIDEnd == -1)
		{
			//格式错误，应该有,来分隔SN码
			return null;
		}
		// The text before the comma goes to slot 1 and the rest to slot 0, so "555,ABC" gives
		// {"ABC", "555"}.
		cmds[1] = cmdn[choice].substring(0, nIndexIDEnd);
		cmds[0] = cmdn[choice].substring(nIndexIDEnd + 1);
		return cmds;
	}

	// 每3位十六进制数解码为一个字节。
	private String parseCommand(String cmd)
	{
		// Each group of three hex digits becomes one byte: the group is parsed as c, raised to the
		// fifth power, reduced modulo 3901, and its low byte kept.
		byte[] result = new byte[cmd.length() / 3];
		String buffer;
		int shift;
		int m = 0;
		for(int i = 0; i < cmd.length(); i += 3)
		{
			buffer = cmd.substring(i, i + 3);
			int c = Integer.parseInt(buffer, 16);
			shift = (int)(power(c, 5) % 3901);
			result[m++] = (byte)shift;
		}
		return new String(result);
	}

	/**
	 * Uses plain repeated multiplication in a long; for three-hex-digit inputs (at most 4095) the
	 * fifth power is about 1.1e18, still within long range.
	 */
	private static long power(int x, int n)
	{
		long result = 1;
		for(int i = n; i > 0; --i)
		{
			result = (long)result * x;
		}
		return result;
	}

	/**
	 * 一级渠道号 XXXXX
	 * 
	 * @return XXXXX
	 */
	public final String getChannel1st()
	{
		// 获取渠道参数
		String cmd1 = midlet.getAppProperty("SINA_CHANNEL_1ST");
		// A missing or empty property falls back to a fixed default; the next three getters follow
		// the same rule with "0".
		if(cmd1 == null || cmd1.equals(""))
		{
			cmd1 = "60300";
			//取默认渠道值
		}
		return cmd1;
	}

	/**
	 * 二级渠道号 YYYYY
	 * 
	 * @return YYYYY
	 */
	public final String getChannel2nd()
	{
		// 获取渠道参数
		String cmd1 = midlet.getAppProperty("SINA_CHANNEL_2ND");
		if(cmd1 == null || cmd1.equals(""))
		{
			cmd1 = "0";
			//取默认渠道值
		}
		return cmd1;
	}

	/**
	 * 整型数渠道号 RRRR
	 * 
	 * @return RRRR
	 */
	public final String getChannelInt()
	{
		// 获取渠道参数
		String cmd1 = midlet.getAppProperty("SINA_CHANNEL_INT");
		if(cmd1 == null || cmd1.equals(""))
		{
			cmd1 = "0";
			//取默认渠道值
		}
		return cmd1;
	}

	/**
	 * 保留参数 PPPPP
	 * 
	 * @return PPPPP
	 */
	public final String getReserve()
	{
		// 获取渠道参数
		String cmd1 = midlet.getAppProperty("SINA_RESERVE");
		if(cmd1 == null || cmd1.equals(""))
		{
			cmd1 = "0";
			//取默认渠道值
		}
		return cmd1;
	}

}
