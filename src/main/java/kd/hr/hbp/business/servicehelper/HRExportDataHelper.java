/*
 * Builds a one-sheet .xls workbook in memory from header definitions and row maps, stores it in
 * the platform's temporary file cache and returns a download URL. Both entry points take the same
 * path: a styled header in row 0, one data row per map from row 1, then column widths, then
 * writeFiel. The static getExportExcelUrl always auto-sizes columns. The instance method
 * getExcelDownLoadUrl lets a subclass override isCustomColumn and setSheetColumn. Column order and
 * count come from the header list, and each header's id is the key read from every row map.
 */
package kd.hr.hbp.business.servicehelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkPublic;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.WorkbookUtil;

@SdkPublic(scriptName = "Excel数据导出工具类")
public class HRExportDataHelper {

    private static final Log LOGGER = LogFactory.getLog(HREntityHelper.class);
    //导出的文件类型
    private static final String EXCEL_SUFFIX = ".xls";

    /**
     * This field is read only through isCustomColumn(); with the default false,
     * getExcelDownLoadUrl uses the auto-size width rule.
     */
    private boolean isCustomColumn = false;

    public HRExportDataHelper() {
    }

    public boolean isCustomColumn() {
        return isCustomColumn;
    }

    public String getExcelDownLoadUrl(String fileName, List<Map<String, Object>> exportDataList, List<HRExportHeadObject> headDataList) throws IOException {
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet sheet = wb.createSheet();
        wb.setSheetName(0, WorkbookUtil.createSafeSheetName(fileName));
        // This is 255 characters in POI width units of 1/256 character, i.e. 65280.
        int maxWidth = 255 * 256;
        //创建标题行
        createHeadColumn(wb, sheet, headDataList, 0);
        //创建正文行
        createContentColumn(wb, sheet, exportDataList, headDataList);

        if (isCustomColumn()) {
            setSheetColumn(sheet, headDataList);
        } else {
            //设置自定义列宽
            setHeaderColumn(headDataList, sheet, maxWidth);
        }

        return writeFiel(wb, fileName);
    }

    /**
     * Called instead of the auto-size rule when isCustomColumn() is true; as written it leaves the
     * widths at their defaults.
     */
    public void setSheetColumn(HSSFSheet sheet, List<HRExportHeadObject> headDataList) {

    }

    public static String getExportExcelUrl(String fileName, List<Map<String, Object>> exportDataList, List<HRExportHeadObject> headDataList) throws IOException {
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet sheet = wb.createSheet();
        wb.setSheetName(0, WorkbookUtil.createSafeSheetName(fileName));
        int maxWidth = 255 * 256;
        //创建标题行
        createHeadColumn(wb, sheet, headDataList, 0);
        //创建正文行
        createContentColumn(wb, sheet, exportDataList, headDataList);
        //设置自定义列宽
        setHeaderColumn(headDataList, sheet, maxWidth);

        return writeFiel(wb, fileName);
    }

    /**
     * 设置 header 宽度，默认为 header 对应的正文内容的宽度的两倍与 maxWidth 最小值
     */
    private static void setHeaderColumn(List<HRExportHeadObject> headDataList, HSSFSheet sheet, int maxWidth) {
        for (int rowI = 0; rowI < headDataList.size(); rowI++) {
            // Auto-size measures the cells already written, so it must run after both row passes.
            // The measured width is then doubled and capped: 3000 becomes 6000, while 40000 would
            // become 80000 and is capped at 65280.
            sheet.autoSizeColumn((short)rowI);
            int columnWidth =sheet.getColumnWidth(rowI);
            sheet.setColumnWidth(rowI,columnWidth*2 > maxWidth ? maxWidth :columnWidth*2);
        }

    }

    private static void createContentColumn(HSSFWorkbook wb, HSSFSheet sheet, List<Map<String, Object>> exportDataList, List<HRExportHeadObject> headData) {
        for (int rowIndex = 0; rowIndex < exportDataList.size(); rowIndex++) {
            // Data rows start at 1 because row 0 holds the header.
            HSSFRow contentRow = sheet.createRow(rowIndex + 1);
            for (int columnIndex = 0; columnIndex < headData.size(); columnIndex++) {
                if (null == headData.get(columnIndex)) {
                    continue;
                }
                HSSFCell columnCell = contentRow.createCell(columnIndex);
                // Every value is written as text: null becomes an empty string and anything else
                // its String.valueOf form, so numbers and dates lose their cell type.
                columnCell.setCellValue(String.valueOf(exportDataList.get(rowIndex).get(headData.get(columnIndex).getColumnId()) == null ?
                        "" : exportDataList.get(rowIndex).get(headData.get(columnIndex).getColumnId())));
            }
        }
    }

    private static void createHeadColumn(HSSFWorkbook wb, HSSFSheet sheet, List<HRExportHeadObject> headData, int rowIndex) {
        HSSFRow headRow = sheet.createRow(rowIndex);
        HSSFCellStyle style = getHeadColumnStyle(wb);
        for (int rowI = 0; rowI < headData.size(); rowI++) {
            // A null header entry leaves its cell unset, but the column index still advances, so
            // later headers keep their positions.
            if (null != headData.get(rowI)) {
                HSSFCell cell = headRow.createCell(rowI);
                cell.setCellValue(headData.get(rowI).getColumnAlias());
                cell.setCellType(CellType.STRING);
                cell.setCellStyle(style);
            }
        }
    }

    private static HSSFCellStyle getHeadColumnStyle(HSSFWorkbook wb) {
        // One style object is created per call and shared by all header cells of the workbook.
        HSSFCellStyle headColumnStyle = wb.createCellStyle();
        headColumnStyle.setBorderBottom(BorderStyle.THIN);
        headColumnStyle.setBorderBottom(BorderStyle.THIN);
        headColumnStyle.setBorderTop(BorderStyle.THIN);
        headColumnStyle.setBorderLeft(BorderStyle.THIN);
        headColumnStyle.setBorderRight(BorderStyle.THIN);
        headColumnStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_40_PERCENT.getIndex());
        headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headColumnStyle.setAlignment(HorizontalAlignment.CENTER);
        headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        headColumnStyle.setHidden(false);
        return headColumnStyle;
    }

    private static String writeFiel(HSSFWorkbook wb, String fileName) throws IOException {
        try (ByteArrayOutputStream outStream = new ByteArrayOutputStream();) {
            wb.write(outStream);
            outStream.flush();
            try (ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());) {
                // 生成下载文件路径
                fileName += EXCEL_SUFFIX;
                LOGGER.info("HRExportDataHelper file name:{}", fileName);
                // A byte copy of the finished workbook goes to the temporary file cache, and the
                // URL the cache returns is passed back to the caller.
                String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10000);
                LOGGER.info("HRExportDataHelper download url:{}", url);
                return url;
            }
        }
    }
}
