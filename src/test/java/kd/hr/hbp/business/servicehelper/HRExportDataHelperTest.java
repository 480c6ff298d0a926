/*
 * Checks HRExportDataHelper, which writes rows under a list of heads into an xls sheet and hands
 * back a URL in the temp file cache. Rows are maps keyed like the heads, and download opens the
 * URL and reads the first sheet with POI's HSSF classes. The tests cover the static and instance
 * entry points, a row without a head's key, a null head and a file name containing a slash.
 */
package kd.hr.hbp.business.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.hr.hbp.business.HostSupport;

class HRExportDataHelperTest {

    @BeforeEach
    void setUp() {
        HostSupport.start();
    }

    /**
     * Builds an export row; a null age leaves the key out entirely instead of storing a null
     * value.
     */
    private static Map<String, Object> person(String number, String name, Object age) {
        Map<String, Object> row = new HashMap<>();
        row.put("number", number);
        row.put("name", name);
        if (age != null) {
            row.put("age", age);
        }
        return row;
    }

    /**
     * Opens the workbook straight from the temp file cache by its URL; the sheet stays usable
     * after the stream closes because HSSFWorkbook reads the whole stream when it is built.
     */
    private static HSSFSheet download(String url) throws IOException {
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            return new HSSFWorkbook(in).getSheetAt(0);
        }
    }

    @Test
    void exportsTheHeadsAndRowsAsAnXlsBehindTheDownloadUrl() throws IOException {
        List<HRExportHeadObject> heads = Arrays.asList(new HRExportHeadObject("number", "Number"),
                new HRExportHeadObject("name", "Name"), new HRExportHeadObject("age", "Age"));
        List<Map<String, Object>> rows = Arrays.asList(person("E001", "Li Lei", 31), person("E002", "Han Meimei", null),
                person("E003", "Wang Fang", 28));

        // The URL ends with the file name plus ".xls", and the sheet is named after the file name.
        String url = HRExportDataHelper.getExportExcelUrl("staff", rows, heads);
        assertTrue(url.endsWith("staff.xls"));
        HSSFSheet sheet = download(url);
        assertEquals("staff", sheet.getSheetName());
        // getLastRowNum is zero-based: head row 0 plus three data rows gives 3.
        assertEquals(3, sheet.getLastRowNum());
        assertEquals("Age", sheet.getRow(0).getCell(2).getStringCellValue());
        assertEquals("Li Lei", sheet.getRow(1).getCell(1).getStringCellValue());
        // The number 31 is written as the text "31".
        assertEquals("31", sheet.getRow(1).getCell(2).getStringCellValue());
        // a row without a head's key gets an empty cell
        assertEquals("", sheet.getRow(2).getCell(2).getStringCellValue());
        assertTrue(sheet.getColumnWidth(1) > 0);

        // The instance method, given one row and two heads, writes only two cells per row;
        // getLastCellNum counts from one, so it reads 2.
        HSSFSheet again = download(new HRExportDataHelper().getExcelDownLoadUrl("staff2", rows.subList(2, 3), heads.subList(0, 2)));
        assertEquals(1, again.getLastRowNum());
        assertEquals("E003", again.getRow(1).getCell(0).getStringCellValue());
        assertEquals(2, again.getRow(1).getLastCellNum());
    }

    @Test
    void exportsUnderAFileNameWithASlashAndLeavesTheColumnOfAMissingHeadEmpty() throws IOException {
        List<HRExportHeadObject> heads = Arrays.asList(new HRExportHeadObject("number", "Number"), null,
                new HRExportHeadObject("name", "Name"));

        HSSFSheet sheet = download(HRExportDataHelper.getExportExcelUrl("Staff 2024/05", Arrays.asList(person("E001", "Li Lei", 31)), heads));
        // The slash in the file name becomes a space in the sheet name.
        assertEquals("Staff 2024 05", sheet.getSheetName());
        // Columns follow positions in the head list: the null head leaves column 1 without a cell,
        // so the name lands in column 2.
        assertEquals("Li Lei", sheet.getRow(1).getCell(2).getStringCellValue());
        assertNull(sheet.getRow(1).getCell(1));
    }
}
