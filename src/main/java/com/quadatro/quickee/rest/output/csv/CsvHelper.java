package com.quadatro.quickee.rest.output.csv;

import com.quadatro.quickee.core.DataHelper;
import com.quadatro.quickee.core.Joiner;
import com.quadatro.quickee.rest.output.Export;
import com.quadatro.quickee.rest.output.Ignore;
import com.quadatro.quickee.typeadapter.jaxb.DateAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class CsvHelper {
	private static final Logger L = LoggerFactory.getLogger(CsvHelper.class);

	@Inject
	private DateAdapter dateAdapter;
	
	/**
	 * Helper method to export a list of entities to a csv format.
	 * Grabs the header of the csv file by using the provided annotation
	 * in the entity.
	 * 
	 * If null or empty, will return empty string.
	 * If null or empty value, will export an empty cell.
	 * 
	 * For a cell that needs to be exported, but should be ignored, annotate
	 * that entity field with @Ignore.
	 * 
	 * @param collection the collection of objects to export
	 * @return csv string
	 */
	public <T> String toCsvInferHeader(Collection<T> collection) throws IllegalArgumentException {
		if (DataHelper.hasBlank(collection))
			return "";
		
		StringBuilder out = new StringBuilder();  // output csv string variable

		// Columns come only from the first element's class and its declared fields, not superclass
		// fields. An element of another type makes field.get throw IllegalArgumentException, which
		// is not caught.
		Class<?> clazz = collection.iterator().next().getClass();
		Field[] fields = clazz.getDeclaredFields();
		List<String> line = new ArrayList<>(fields.length);
		for (Field field: fields) {
			// Access is granted once here and reused by the row loop below, so the header pass
			// must run first.
			field.setAccessible(true);
			if (shouldExport(field)) {
				Export exportAnnotation = field.getAnnotation(Export.class);
				if (exportAnnotation != null) {
					line.add(exportAnnotation.value());
				}
				else {
					line.add(field.getName());
				}
			}
		}
		out.append(Joiner.on(",").useForNull("").join(line)).append("\n");
		line.clear();

		for (T row: collection) {
			line.clear();
			for (Field field: fields) {
				if (shouldExport(field)) {
					try {
						Object column = field.get(row);
						line.add(exportColumn(column));
					}
					catch (IllegalAccessException ex) {
						// The failed column is left out of this row, so the values after it move
						// one column left.
						L.warn("Unable to export column: {}", row);
					}
				}
			}
			out.append(Joiner.on(",").useForNull("").join(line)).append("\n");
		}

		return out.toString();
	}
	
	/**
	 * The header is written verbatim. An empty list yields only the header line. Rows may differ
	 * in length, since the first row's length is only a capacity hint.
	 */
	public String toCsv(String header, List<Object[]> resultList) {
		StringBuilder out = new StringBuilder(header).append("\n");
		if (resultList.isEmpty()) {
			return out.toString();
		}
		
		List<String> line = new ArrayList<>(resultList.get(0).length);
		for (Object[] row: resultList) {
			line.clear();
			for (Object column: row) {
				line.add(exportColumn(column));
			}
			out.append(Joiner.on(",").useForNull("").join(line)).append("\n");
		}
		return out.toString();
	}
	
	private boolean shouldExport(Field field) {
		return !"serialVersionUID".equals(field.getName())
				&& field.isAnnotationPresent(Ignore.class) == false;
	}
	
	private String exportColumn(Object column) {
		return DataHelper.hasBlank(column) ? ""
				: (column instanceof Date) ? formatDate((Date)column)
				: escape(column);
	}
	
	private String escape(Object column) {
		try {
			// Double.valueOf never returns null, so this is only a parse test; non-numeric text
			// throws and falls through. Numeric values are wrapped as a formula so spreadsheet
			// apps keep them as text. For example, 007 becomes ="007".
			if (column instanceof Number || Double.valueOf(column.toString()) != null) {
				return "=\"" + column.toString() + "\"";
			}
		}
		catch (NumberFormatException exc) { }  // do nothing
		
		// Quotes are doubled, then the value is quoted if it holds a comma, quote or newline. For
		// example, a"b becomes "a""b".
		String string = column.toString().replaceAll("\"", "\"\"");
		return (string.contains(",") || string.contains("\"") || string.contains("\n")) ? "\"" + string + "\"" : string;
	}

	public String formatDate(Date date) {
		return dateAdapter.marshal(date);
	}
}
