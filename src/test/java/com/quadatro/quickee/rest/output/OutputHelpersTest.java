/*
 * Unit tests of CsvHelper and ExcelHelper outside the container, where nothing injects their
 * DateAdapter, so the test sets one by reflection; Row supplies an @Export header, an @Ignore
 * field and fields named by themselves.
 */
package com.quadatro.quickee.rest.output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quadatro.quickee.rest.output.csv.CsvHelper;
import com.quadatro.quickee.rest.output.excel.ExcelHelper;
import com.quadatro.quickee.typeadapter.jaxb.DateAdapter;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.Test;

public class OutputHelpersTest {

    static class Row {
        @Export("Full name")
        String fullName;
        @Ignore
        String hidden = "x";
        Integer count;
        Date when;

        Row(String fullName, Integer count, Date when) {
            this.fullName = fullName;
            this.count = count;
            this.when = when;
        }
    }

    private final DateAdapter dateAdapter = new DateAdapter();

    /**
     * getDeclaredField looks only at the helper's own class, so this throws NoSuchFieldException
     * if dateAdapter is inherited or renamed.
     */
    private <T> T withDateAdapter(T helper) throws Exception {
        Field field = helper.getClass().getDeclaredField("dateAdapter");
        field.setAccessible(true);
        field.set(helper, dateAdapter);
        return helper;
    }

    @Test
    public void csvInfersHeaderQuotesAndWrapsNumbers() throws Exception {
        CsvHelper csv = withDateAdapter(new CsvHelper());
        Date when = new Date(0L);
        // Expected: the comma forces quotes and the inner quotes are doubled, 7 becomes ="7", and
        // the all-null row gives two bare commas.
        String out = csv.toCsvInferHeader(Arrays.asList(
                new Row("Doe, \"Jo\"", 7, when), new Row(null, null, null)));
        assertEquals("Full name,count,when\n"
                + "\"Doe, \"\"Jo\"\"\",=\"7\"," + dateAdapter.marshal(when) + "\n"
                + ",,\n", out);
        assertEquals("", csv.toCsvInferHeader(Collections.emptyList()));
        // "007" is wrapped as ="007" too, which keeps its leading zeros in a spreadsheet, while
        // plain text stays bare.
        assertEquals("a,b\n=\"007\",plain\n", csv.toCsv("a,b", Collections.singletonList(new Object[]{"007", "plain"})));
    }

    @Test
    public void excelHasHeaderRowAndOneRowPerElement() throws Exception {
        ExcelHelper excel = withDateAdapter(new ExcelHelper());
        Workbook workbook = excel.toXlsInferHeader(Arrays.asList(new Row("Ann", 1, null), new Row("Bob", 2, null)), "rows");
        Sheet sheet = workbook.getSheet("rows");
        assertEquals("Full name", sheet.getRow(0).getCell(0).getStringCellValue());
        // Excel headers taken from field names come out upper case (COUNT), unlike the CSV
        // header's count.
        assertEquals("COUNT", sheet.getRow(0).getCell(1).getStringCellValue());
        assertEquals("Bob", sheet.getRow(2).getCell(0).getStringCellValue());
        assertEquals("2", sheet.getRow(2).getCell(1).getStringCellValue());
        // Rows are zero-based, so the header at 0 plus two elements gives 2.
        assertEquals(2, sheet.getLastRowNum());
        // An empty list yields null, not an empty workbook.
        assertNull(excel.toXlsInferHeader(Collections.emptyList(), "none"));
    }
}
