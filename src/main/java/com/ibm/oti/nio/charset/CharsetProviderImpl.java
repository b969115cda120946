package com.ibm.oti.nio.charset;

import com.ibm.oti.io.CharacterConverter;

import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds charsets from CharacterConverter's alias map, which sends each alias to a converter name.
 */
public class CharsetProviderImpl extends CharsetProvider {

	private Map charconvMap;

	/**
	 * Construct a new instance of this CharsetProvider.
	 */
	public CharsetProviderImpl() {
		initCharsetTable();
	}

	/**
	 * Inverts the alias map into converter name to alias list, skipping duplicates.
	 */
	private void initCharsetTable() {
		Map mappings = CharacterConverter.getAliasMap();
		charconvMap = new HashMap();


		Iterator alias = mappings.keySet().iterator();
		while (alias.hasNext()) {
			String aliasToCheck = (String) alias.next();
			String converterToCheck = (String) mappings.get(aliasToCheck);

			// adds existing key
			// creates a new key if necessary
			List aliasList = (List) charconvMap.get(converterToCheck);

			if (aliasList == null) {
				aliasList = new ArrayList();
				// puts the alias list as the value in the charconvmap
				charconvMap.put(converterToCheck, aliasList);
			}

			// adds alias to an alias list
			if (!aliasList.contains(aliasToCheck)) {
				aliasList.add(aliasToCheck);
			}
		}
	}

	@Override
	public Iterator charsets() {

		// Converter names with no available converter are left out.
		List list = new ArrayList();

		// initializes the list with all the converters
		Iterator converterNames = charconvMap.keySet().iterator();
		while (converterNames.hasNext()) {
			String aConverterName = (String) converterNames.next();

			CharacterConverter aConverter = CharacterConverter.getConverter(aConverterName);

			if (aConverter != null) {
				Charset aCharset = createCharset(aConverterName, aConverter);
				list.add(aCharset);
			}
		}
		return list.iterator();
	}

	@Override
	public Charset charsetForName(String aliasName) {

		String converterName = getNameForAlias(aliasName);
		CharacterConverter aConverter = CharacterConverter.getConverter(converterName);
		// Returns null when the name resolves to no available converter.
		if (aConverter == null) {
			return null;
		}

		return createCharset(converterName, aConverter);
	}

	/**
	 * The canonical name is the preferred MIME name when one is listed; the converter name and the
	 * other aliases become aliases. Synchronized, as it changes the alias lists that every lookup
	 * shares.
	 */
	private synchronized Charset createCharset(String aConverterName, CharacterConverter aConverter) {

		String defaultName = CharsetImpl.PREFERRED_MIME_NAME.getProperty(aConverterName, aConverterName);
		String[] aliases = null;
		// get a list of alias names to the converter from charconvMap
		// for the given converter name
		List aliasList = (List) charconvMap.get(aConverterName);

		// checks if the selected converter does have at least
		// one alias, otherwise aliases will remain null
		if (aliasList != null) {
			// add the converter name as an alias
			if (!aliasList.contains(aConverterName)) {
				// This changes the shared list in charconvMap, so the change persists across
				// calls.
				aliasList.add(aConverterName);
			}
			// remove the charset name from the aliases (in case it appears there)
			if (aliasList.contains(defaultName)) {
				// The canonical name must not also appear as an alias.
				aliasList.remove(defaultName);
			}

			// make an aliases (String) array if there are any
			if (!aliasList.isEmpty()) {
				aliases = new String[aliasList.size()];
				aliasList.toArray(aliases);
			}
		} else {
			// besides the converter name, no aliases to add


			// add converter name as an alias if it is not already an accepted name
			if (!aConverterName.equalsIgnoreCase(defaultName)) {
				aliases = new String[] { aConverterName };
			}
		}

		return new CharsetImpl(defaultName, aliases, aConverter);
	}

	// takes alias name and finds the converter name by searching the alias
	// table.
	private String getNameForAlias(String aliasName) {
		// Lookup is upper case in Locale.US, so lookups do not depend on the default locale.
		String scrubbedAlias = aliasName.toUpperCase(Locale.US);

		Map mappings = CharacterConverter.getAliasMap();
		String converterName = (String) mappings.get(scrubbedAlias);
		// Retries with hyphens when underscores fail, so ISO8859_1-style spellings match.
		if ((converterName == null) && (scrubbedAlias.indexOf('_') > -1)) {
			String fixedName = scrubbedAlias.replace('_', '-');
			converterName = (String) mappings.get(fixedName);

		}

		// follow alias chains until a name maps to itself or to nothing
		if ((converterName != null) && (!converterName.equals(scrubbedAlias))) {
			return getNameForAlias(converterName);
		}

		return scrubbedAlias;
	}
}
