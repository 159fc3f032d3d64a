package com.quadatro.quickee.rest.output.excel;

import com.quadatro.quickee.core.DataHelper;
import com.quadatro.quickee.rest.output.Export;
import com.quadatro.quickee.rest.output.Ignore;
import com.quadatro.quickee.typeadapter.jaxb.DateAdapter;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Date;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class ExcelHelper {
	@Inject
	private DateAdapter dateAdapter;
	private static final Logger L = LoggerFactory.getLogger(ExcelHelper.class);
	
	/**
	 * Helper method to export a list of entities to a Excel workbook / spreadsheet.
	 * Grabs the header of the Excel sheet by using the provided annotation
	 * in the entity.
	 * 
	 * If empty, will return null.
	 * If null or empty value, will export an empty cell.
	 * 
	 * For a cell that needs to be exported, but should be ignored, annotate
	 * that entity field with @Ignore.
	 * 
	 * @param collection the collection of objects to export
	 * @param sheetName the name of the sheet to create
	 * @return XSSFWorkbook with a sheet to export
	 */
	public <T> Workbook toXlsInferHeader(Collection<T> collection, String sheetName) throws IllegalArgumentException {
		// An empty collection gives null, not an empty workbook. A null collection throws
		// NullPointerException.
		if (collection.isEmpty()) {
			return null;
		}

		XSSFWorkbook wb = new XSSFWorkbook();
		Sheet sheet = wb.createSheet(sheetName);

		// header cell formatting
		XSSFFont font = wb.createFont();
		font.setBold(true);
		font.setFontName("Tahoma");
		CellStyle cellStyle = wb.createCellStyle();
		cellStyle.setFont(font);

		// The header and columns come only from the first element's class. Its superclass fields
		// are not included.
		Class<?> clazz = collection.iterator().next().getClass();
		Field[] fields = clazz.getDeclaredFields();
		int rowNum = 0;
		int cellNum = 0;

        // The header takes row 0, so data rows start at 1.
        Row header = sheet.createRow(rowNum);
		for (Field field: fields) {
			field.setAccessible(true);
			if (shouldExport(field)) {
				Export exportAnnotation = field.getAnnotation(Export.class);
				// cellNum advances only for exported fields, which keeps header cells aligned with
				// data cells.
				Cell cell = header.createCell(cellNum);
				cell.setCellStyle(cellStyle);
				if (exportAnnotation != null) {
					cell.setCellValue(exportAnnotation.value());
				}
				else {
					cell.setCellValue(formatFieldName(field.getName()));
				}
				cellNum++;
			}
		}
		
		// Data cells get a new font and style. The header cells keep the bold style created above.
		font = wb.createFont();
		font.setBold(false);
		cellStyle = wb.createCellStyle();
		cellStyle.setFont(font);
		
		for (T row: collection) {
			rowNum++;
			Row xlsRow = sheet.createRow(rowNum);
			cellNum = 0;
			for (Field field: fields) {
				if (shouldExport(field)) {
					try {
						Object column = field.get(row);
						Cell cell = xlsRow.createCell(cellNum);
						cell.setCellValue(exportColumn(column));
						cell.setCellStyle(cellStyle);
						// Resized after every cell, so the final width covers all rows written.
						// The cost grows with rows times columns.
						sheet.autoSizeColumn(cellNum);
						cellNum++;
					}
					catch (IllegalAccessException ex) {
						// cellNum is not advanced, so the later cells in this row shift left of
						// their headers.
						L.warn("Unable to export column: {}", row);
					}
				}
			}
		}
		
		return wb;
	}
	
	private boolean shouldExport(Field field) {
		return !"serialVersionUID".equals(field.getName())
				&& field.isAnnotationPresent(Ignore.class) == false;
	}
	
	/**
	 * Puts a space before each uppercase letter, then upper-cases the result. For example,
	 * firstName becomes "FIRST NAME".
	 */
	private String formatFieldName(String inputString) {
		//the field names are in lowerCamelCase
		String outputString = inputString;
		for (int i = 0; i < inputString.length(); i++) {
			char c = inputString.charAt(i);
			// replace() spaces every occurrence, so a repeated letter is spaced once, at its first
			if (Character.isUpperCase(c) && inputString.indexOf(c) == i) {
				outputString = outputString.replace(Character.toString(c), " " + c);
			}
		}
		// return the string as upper case
		return outputString.toUpperCase();
	}
	
	private String exportColumn(Object column) {
		// Every value is written as a text cell. Numbers are stored as strings, and dates go
		// through DateAdapter.
		return DataHelper.hasBlank(column) ? "" : (column instanceof Date) ? formatDate((Date)column) : column.toString();
	}

	public String formatDate(Date date) {
		return dateAdapter.marshal(date);
	}
}
