package as;

import ds.CaseInsensitiveComaprator;
import ds.Condition;
import ds.DataServer;
import ds.DataServerException;
import ds.DayOfWeekFormatter;
import ds.HourOfDayFormatter;
import ds.IConstants;
import ds.LogicalCondition;
import ds.MonthFormatter;
import ds.Operator;
import ds.PredicateCondition;
import ds.QuarterFormatter;
import ds.Query;
import ds.StringArray;
import ds.StringSet;
import ds.StringUtil;
import ds.TableDescriptor;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;

/**
 * Utility for generating generic pick list and autocomplete results.
 */
public class PickList implements IAppConstants, IConstants {
	/**
	 * Generates a pick list based on the specified field, group by, and filter condition
	 * 
	 * @param table
	 * @param fieldFullName
	 * @param function
	 * @param filterCondition
	 * @throws DataServerException 
	 */
	public StringArray generatePickList(TableDescriptor table, String fieldFullName, String function, Condition filterCondition) throws DataServerException {
		StringArray pickList = new StringArray();
		Query query = new Query(table);
		try {
			// add the filter condition
			if (filterCondition != null) {
				query.addCondition(filterCondition);
			}
			// add the group by
			query.addGroupBy(fieldFullName, function, fieldFullName);
			// max number of items
			query.setLimit(5001);
			// execute query
			query.query();

			// determine if we have formatters
			if (function != null) {
				if (function.equals("month")) {
					query.setFormatter(fieldFullName, new MonthFormatter());
				}
				if (function.equals("quarter")) {
					query.setFormatter(fieldFullName, new QuarterFormatter());
				}
				if (function.equals("day_of_week")) {
					query.setFormatter(fieldFullName, new DayOfWeekFormatter());
				}
				if (function.equals("hour_of_day")) {
					query.setFormatter(fieldFullName, new HourOfDayFormatter());
				}
			}

			// get query result
			while (query.next()) {
				String value = query.getFormattedValue(fieldFullName);
				pickList.add(value);
			}

		} finally {
			query.close();
		}

		return pickList;
	}

	public StringArray generateAutoComplete(View view, String fieldFullName, String term) throws DataServerException {
		// Mashup views always get an empty result.
		if (view instanceof AbstractMashupView) {
			return new StringArray();
		}
		return generateAutoComplete(view.getViewTableDescriptor(), fieldFullName, term);
	}

	/**
	 * Generates an autocomplete result set
	 * 
	 * @param table
	 * @param fieldFullName
	 * @param term
	 * @throws DataServerException 
	 */
	public StringArray generateAutoComplete(TableDescriptor table, String fieldFullName, String term) throws DataServerException {
		StringArray pickList = new StringArray();
		Query query = new Query(table);
		try {
			// add the group by
			query.addGroupBy(fieldFullName, null, fieldFullName);
			// add term condition + stuff to remove empty values
			// if the term is * don't add it as we are checking if the field is not empty
			if (!term.equals("*")) {
				query.addCondition(new PredicateCondition(fieldFullName, Operator.CONTAINS, term));
			}
			//remove empty values
			query.addCondition(new PredicateCondition(fieldFullName, Operator.IS_NOT_EMPTY));
			// max number of items
			query.setLimit(101);
			// execute query
			query.query();

			// get query result
			while (query.next()) {
				pickList.add(StringUtil.nullToBlank(query.getValue(fieldFullName)));
			}

		} finally {
			query.close();

		}

		return pickList;
	}

	/**
	 * Generates the pick list for tags
	 * @throws DataServerException 
	 */
	public StringArray generateTagsPickList() throws DataServerException {
		return generateTagsAutoComplete("*");
	}

	/**
	 * Runs a query to generated the auto complete result for tags
	 * @param term
	 * @throws DataServerException 
	 */
	public StringArray generateTagsAutoComplete(String term) throws DataServerException {
		StringArray pickList = new StringArray();
		Query query = new Query("as_view");
		try {
			// add group by
			query.addGroupBy("tags", "tags");

			// only my tags and tags without a user
			query.addCondition(new LogicalCondition(
					new PredicateCondition("user", DataServer.getUserDsId()),
					Operator.OR,
					new PredicateCondition("user", Operator.IS_NULL)
			));

			// only tags for user report purposes
			String[] list = new String[] { "user_view", "mashup_input_view", "scorecard_input_view", "scorecard_group_input_view", "trend_input_view", "slicer_input_view" };
			query.addCondition(new PredicateCondition("purpose", Operator.IN, list));

			// tenant
			if (DataServer.isSystemAdmin()) {
				// if system admin only get tags for the admin tenant
				query.addCondition("ds_tenant", "505085b4920e4e9baffcc1260db09f65");
			} else {
				// any tenant
				query.addCondition(new PredicateCondition("ds_tenant", Operator.IS_NOT_NULL));
			}

			// the term
			if (!term.equals("*")) {
				query.addCondition(new PredicateCondition("tags", Operator.CONTAINS, term));
			}

			// limit size of the set
			query.setLimit(10000);
			// run the query
			query.query();

			// get query result
			while (query.next()) {
				if (query.getValue("tags") != null) {
					pickList.add(query.getValue("tags"));
				}
			}
		} finally {
			query.close();
		}

		// create unique set
		StringSet set = new StringSet();
		// add the reports tags to the set
		addTagsToSet(term, pickList, set);
		// get the folder tags
		pickList = getFolderTags(term);
		addTagsToSet(term, pickList, set);

		// add elements from set to return array and sort
		pickList.clear();
		pickList.addAll(set);
		Collections.sort(pickList, new CaseInsensitiveComaprator());

		return pickList;
	}

	private void addTagsToSet(String term, StringArray pickList, StringSet set) {
		for (String item : pickList) {
			for (String tag : StringUtil.splitCSV(item)) {
				// Term matching here is case-insensitive.
				if (term.equals("*") || tag.toLowerCase().contains(term.toLowerCase())) {
					set.add(tag);
				}
			}
		}
	}

	// get the folder tags
	private StringArray getFolderTags(String term) throws DataServerException {
		StringArray pickList = new StringArray();
		// add folder tags
		Query query = new Query("as_favorite");
		try {
			query.addUserCondition();
			query.addCondition("type", "tags");
			query.setLimit(10000);
			query.query();

			// get query result
			while (query.next()) {
				// Only decoded parameters that start with "ds_tags=" and have something after it
				// yield tags. The term is checked against the whole decoded string, and single
				// tags are filtered later in addTagsToSet.
				String parameters = URLDecoder.decode(query.getValue("parameters"), "UTF-8");
				if (parameters.startsWith("ds_tags=") && parameters.length() > "ds_tags=".length()) {
					String tags = parameters.substring("ds_tags=".length());

					// include when no term, when term equals parameters or when term within parameters
					if (!term.equals("*") && !parameters.toLowerCase().contains(term.toLowerCase())) {
						continue;
					}
					pickList.add(tags);
				}
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this only wraps the checked exception.
			throw new DataServerException(e);
		}
		finally {
			query.close();
		}

		return pickList;
	}
}
