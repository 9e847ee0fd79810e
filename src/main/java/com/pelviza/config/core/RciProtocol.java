package com.pelviza.config.core;

/**
 * <P>
 * Base of the RCI protocol definitions, with the on/off value helpers of RCI settings.
 * </P>
 * @see RciProtocolV2
 */
public abstract class RciProtocol
{
	private static final String[] ON_VALUES = { "on", "true", "yes", "enabled", "1" };
	private static final String[] OFF_VALUES = { "off", "false", "no", "disabled", "0" };

	/**
	 * @return true when value is one of the "on" values (on, true, yes, enabled, 1)
	 */
	public static boolean parseOnOff(String value)
	{
		return isOneOf(value, ON_VALUES);
	}

	/**
	 * @return true when value is an "on" or an "off" value (off, false, no, disabled, 0)
	 */
	public static boolean isOnOff(String value)
	{
		// Null or any other text (for example "maybe") is neither; parseOnOff gives false for it.
		return isOneOf(value, ON_VALUES) || isOneOf(value, OFF_VALUES);
	}

	private static boolean isOneOf(String value, String[] values)
	{
		if(null == value)
			return false;
		// Surrounding white space is ignored and case does not matter, so " TRUE " counts as on.
		String tmp = value.trim();
		for(int i = 0; i < values.length; i++)
		{
			if(values[i].equalsIgnoreCase(tmp))
				return true;
		}
		return false;
	}
}
