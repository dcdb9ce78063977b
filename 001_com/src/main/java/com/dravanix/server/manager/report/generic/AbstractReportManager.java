/*
 * Turns a cached report object into HTML, PDF or CSV output with JasperReports, building the table
 * layout in code from column metadata. Each export sorts the object where possible, writes counts
 * and page numbers into the report template, makes a data source and fills a compiled report. That
 * report is built once per locale and pagination mode and reused from the cache. The template's
 * band values are state shared across calls on this manager: they must be set right before the
 * fill, are copied out and cleared by the fill, and are cleared again when the export ends.
 */
package com.dravanix.server.manager.report.generic;

import com.dravanix.secumails.domain.protocol.model.CreateDownloadProtocolReportData;
import com.dravanix.server.manager.report.ReportGenerationException;
import com.dravanix.server.manager.report.caching.CachedReportObject;
import com.dravanix.server.persistence.delivery.IDeliveryRepository;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.server.util.ReportUtil;
import com.dravanix.service.DynamicReportColumnDefinitionMetaData;
import com.dravanix.service.IAbstractReportManager;
import com.dravanix.service.ICachedReportObject;
import com.dravanix.service.IReportColumnMetadata;

import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.extern.log4j.Log4j2;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;
import net.sf.jasperreports.engine.type.OrientationEnum;
import net.sf.jasperreports.engine.type.SplitTypeEnum;
import net.sf.jasperreports.engine.type.StretchTypeEnum;
import net.sf.jasperreports.engine.type.TextAdjustEnum;

import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

@Log4j2
public abstract class AbstractReportManager implements IAbstractReportManager {
  /**
   * The usable width is 842 - 2 * 30 = 782, which serves both as the design's column width and as
   * the budget that buildColumnSpecs shares among columns.
   */
  private static final int PAGE_WIDTH = 842;
  private static final int PAGE_HEIGHT = 595;
  private static final int PAGE_MARGIN = 30;
  protected static final int USABLE_WIDTH = PAGE_WIDTH - 2 * PAGE_MARGIN;
  /**
   * Floor for a column whose metadata width is 0; it applies even when it pushes the total past
   * the usable width.
   */
  private static final int MIN_COLUMN_WIDTH = 50;

  // Compiled templates are cached per (locale, ignorePagination) pair, so a manager
  // compiles them once and fills the cached report for every request.
  private final CompiledReportCache compiledReportCache = new CompiledReportCache();

  protected IDeliveryRepository deliveryRepository;
  protected IUserRepository userRepository;
  protected CreateDownloadProtocolReportData createDownloadProtocolReportData;
  /**
   * Resolves the localized column titles and is handed to every request transfer object built by
   * createReportRequestTransferObject.
   */
  @Autowired
  @Qualifier("messageSource")
  protected MessageSource messageSource;

  /**
   * One resolved column: the data field the detail cell reads, its localized title, the value
   * class declared on the Jasper field, its layout width and its horizontal alignment.
   */
  protected record ColumnSpec(String fieldName,
                              String title,
                              Class<?> dataType,
                              int width,
                              HorizontalTextAlignEnum alignment) {
    public ColumnSpec {
      JasperExpressions.fieldPath(fieldName); // validate early
    }
  }


  /**
   * Called once per export after sorting, so the source sees the sorted data; the HTML export
   * calls it before checking whether any data is available.
   */
  protected abstract JRDataSource createDataSource(ICachedReportObject object);


  @Autowired
  public void setCreateDownloadProtocolReportData(CreateDownloadProtocolReportData createDownloadProtocolReportData) {
    this.createDownloadProtocolReportData = createDownloadProtocolReportData;
  }

  @Autowired
  public void setDeliveryRepository(IDeliveryRepository deliveryRepository) {
    this.deliveryRepository = deliveryRepository;
  }

  public void setMessageSource(MessageSource messageSource) {
    this.messageSource = messageSource;
  }

  @Autowired
  public void setUserRepository(IUserRepository userRepository) {
    this.userRepository = userRepository;
  }

  /**
   * Translates the requested sort column names against the report metadata and
   * then lets the report sort its data.
   */
  private void sortReport(ICachedReportObject object) {
    translateColumnNames(object);
    object.sort();
  }

  /**
   * Applies the sort only when the concrete report supports it. Reports that
   * throw an {@link UnsupportedOperationException} from
   * {@link ICachedReportObject#sort()} are rendered unsorted (logged at debug);
   * any other sort failure is logged at warn and the export continues.
   */
  private void sortReportIfSupported(ICachedReportObject object, ExportFormat exportFormat) {
    try {
      sortReport(object);
    } catch (UnsupportedOperationException e) {
      log.debug("Report does not support sorting ({} export)", exportFormat);
    } catch (Exception e) {
      log.warn("Cannot sort {} report", exportFormat, e);
    }
  }

  /**
   * Sorting runs before the data source is built so the rows come out in the requested order. When
   * the object reports no data, the method returns an empty string without touching the template
   * or compiling anything. Pagination is ignored, so the whole table renders as one continuous
   * page.
   */
  @Override
  public String createHTMLReport(ICachedReportObject object) {
    sortReportIfSupported(object, ExportFormat.HTML);
    // Create dataSource
    JRDataSource ds = createDataSource(object);
    if (!object.isDataAvailable()) return "";
    setDataInReportTemplate(object);
    StringWriter stringWriter = new StringWriter();
    // Handed to the fill and cleaned up in the finally block once the HTML is written, whether or
    // not the fill succeeded.
    JRVirtualizer virtualizer = ReportUtil.createVirtualizer();
    try {
      ReportUtil.createHTMLFromJasperPrint(prepareJasperPrint(ds, object, true, virtualizer), stringWriter);
    } catch (JRException e) {
      throw new ReportGenerationException("Cannot create HTML report", e);
    } finally {
      virtualizer.cleanup();
      // Band data is cleared here too, so a failed fill leaves no values in the shared template
      // for the next export through this manager.
      getReportTemplate().clearBandData();
    }
    return stringWriter.toString();
  }


  /**
   * Keeps pagination so the page footer and page counts apply per page. Unlike the HTML export, it
   * renders even when the object holds no data.
   */
  public void createPDFReport(CachedReportObject object, OutputStream outputStream) {
    sortReportIfSupported(object, ExportFormat.PDF);
    setDataInReportTemplate(object);
    JRVirtualizer virtualizer = ReportUtil.createVirtualizer();
    try {
      ReportUtil.createPDFFromJasperPrint(prepareJasperPrint(createDataSource(object), object, false, virtualizer), outputStream);
    } catch (JRException e) {
      throw new ReportGenerationException("Cannot create PDF report", e);
    } finally {
      virtualizer.cleanup();
      getReportTemplate().clearBandData();
    }
  }

  public void createCSVReport(ICachedReportObject object, OutputStream outputStream) {
    sortReportIfSupported(object, ExportFormat.CSV);
    // Must run before prepareJasperPrint, because the fill reads these template values through
    // captureBandParameters, which clears them right after copying.
    setDataInReportTemplate(object);
    JRVirtualizer virtualizer = ReportUtil.createVirtualizer();
    try {
      ReportUtil.createCSVFromJasperPrint(prepareJasperPrint(createDataSource(object), object, true, virtualizer), outputStream);
    } catch (JRException e) {
      throw new ReportGenerationException("Cannot create CSV report", e);
    } finally {
      virtualizer.cleanup();
      getReportTemplate().clearBandData();
    }
  }

  /**
   * Skips sorting, so rows are exported in the order the object already holds. The template gets
   * the real row count but page values of 1 and 1.
   */
  public void createCSVOfPaginatedReport(ICachedReportObject object, OutputStream outputStream) {
    setDataInCSVReportTemplate(object);
    JRVirtualizer virtualizer = ReportUtil.createVirtualizer();
    try {
      ReportUtil.createCSVFromJasperPrint(prepareJasperPrint(createDataSource(object), object, true, virtualizer), outputStream);
    } catch (JRException e) {
      throw new ReportGenerationException("Cannot create paginated CSV report", e);
    } finally {
      virtualizer.cleanup();
      getReportTemplate().clearBandData();
    }
  }

  public abstract ICachedReportObject createReport(ReportRequestTransferObject reportRequestTransferObject);


  /**
   * Called on every fill and again whenever a design is built. The column order it returns defines
   * the column indices, so header parameters, fields and cells must all come from this same list.
   */
  protected abstract List<DynamicReportColumnDefinitionMetaData> getMetaData();

  /**
   * The Java report template owning the band layout (title, page footer) and
   * supplying the captured band parameter values.
   */
  protected abstract AbstractJasperReportTemplate getReportTemplate();

  /**
   * Fills a Jasper print for the given report and data source. The compiled
   * template is looked up in the {@link CompiledReportCache} and only compiled
   * (via {@link #buildDesign(Locale, boolean)}) when no template exists yet for
   * the combination of locale and pagination. The captured band parameters and
   * the localized column titles are passed as fill parameters.
   *
   * @param dataSource       the report data source
   * @param object           the cached report object the data source was created
   *                         from; provides the display locale
   * @param ignorePagination whether page breaks are ignored (e.g. for CSV/HTML)
   * @param virtualizer      optional virtualizer for memory management; may be null
   */
  protected JasperPrint prepareJasperPrint(JRDataSource dataSource,
                                            ICachedReportObject object,
                                            boolean ignorePagination,
                                            @Nullable JRVirtualizer virtualizer) throws JRException {
    // Requires a CachedReportObject; the request's locale selects both the cached compiled report
    // and the message bundle used for titles.
    Locale locale = ((CachedReportObject) object).getReportRequestTransferObject().getLocale();
    // Taken first, so the values written by setDataInReportTemplate are consumed and cleared
    // before anything later can fail.
    Map<String, Object> parameters = captureBandParameters();

    // Localized column title strings are passed as fill parameters, one per column.
    List<ColumnSpec> specs = buildColumnSpecs(getMetaData(), USABLE_WIDTH, messageSource, locale);
    // Three metadata columns give COLUMN_HEADER_TITLE_0 to COLUMN_HEADER_TITLE_2, matching the
    // parameters buildDesign declares at the same indices.
    for (int i = 0; i < specs.size(); i++) {
      parameters.put(columnHeaderParameterName(i), specs.get(i).title());
    }

    // The lambda only runs on a cache miss; later fills for the same locale and pagination flag
    // reuse the compiled layout. Column widths and fields are therefore fixed at first compile,
    // while titles are refreshed on every fill.
    JasperReport jasperReport = getOrCompileReport(locale, ignorePagination,
            () -> buildDesign(locale, ignorePagination));
    // Put after the band values, so it overrides any band value under the same key and sets
    // Jasper's report locale for the fill.
    parameters.put("REPORT_LOCALE", locale);
    if (virtualizer != null) {
      parameters.put(JRParameter.REPORT_VIRTUALIZER, virtualizer);
    }
    return JasperFillManager.fillReport(jasperReport, parameters, dataSource);
  }

  /**
   * Builds the JasperDesign for the given locale and pagination mode. The fields,
   * column header, detail row and title/footer are assembled generically; concrete
   * reports can then add custom groups via {@link #setCustomGroup(JasperDesign, List)}.
   */
  private JasperDesign buildDesign(Locale locale, boolean ignorePagination) throws JRException {
    AbstractJasperReportTemplate template = getReportTemplate();
    JasperDesign design = new JasperDesign();
    design.setName("report");
    design.setPageWidth(PAGE_WIDTH);
    design.setPageHeight(PAGE_HEIGHT);
    design.setOrientation(OrientationEnum.LANDSCAPE);
    design.setLeftMargin(PAGE_MARGIN);
    design.setRightMargin(PAGE_MARGIN);
    design.setTopMargin(20);
    design.setBottomMargin(20);
    design.setColumnWidth(USABLE_WIDTH);

    // Pagination mode is specific to the fill: CSV/HTML consume one contiguous
    // stream, so page breaks are suppressed; PDF lets the table break across pages.
    design.setIgnorePagination(ignorePagination);

    // Registered before any cell is built, because the header and detail cells take their styles
    // from the template.
    template.registerStyles(design);

    List<ColumnSpec> specs = buildColumnSpecs(getMetaData(), USABLE_WIDTH, messageSource, locale);

    JRDesignBand columnHeaderBand = new JRDesignBand();
    columnHeaderBand.setHeight(AbstractJasperReportTemplate.COLUMN_HEADER_HEIGHT);
    JRDesignBand detailBand = new JRDesignBand();
    detailBand.setHeight(AbstractJasperReportTemplate.DETAIL_ROW_HEIGHT);
    // PREVENT keeps a detail row whole across a page break; a row that does not fit moves to the
    // next page.
    detailBand.setSplitType(SplitTypeEnum.PREVENT);

    // Columns are laid out left to right, so widths 100, 241 and 241 put the cells at x = 0, 100
    // and 341.
    int currentX = 0;
    for (int i = 0; i < specs.size(); i++) {
      ColumnSpec spec = specs.get(i);

      JRDesignField field = new JRDesignField();
      field.setName(spec.fieldName());
      field.setValueClass(spec.dataType());
      design.addField(field);

      // The localized title string is passed in as a fill parameter (see
      // prepareJasperPrint) so the header cell references it by name.
      JRDesignParameter headerParam = new JRDesignParameter();
      headerParam.setName(JasperExpressions.identifier(columnHeaderParameterName(i)));
      headerParam.setValueClass(String.class);
      design.addParameter(headerParam);

      columnHeaderBand.addElement(columnHeaderTextField(i, currentX, spec.width(),
              template.getColumnTitleStyle()));
      detailBand.addElement(detailTextField(spec.fieldName(), spec.dataType(), currentX,
              spec.width(), template.getColumnStyle(), spec.alignment()));
      currentX += spec.width();
    }

    // A new JasperDesign's detail section is a JRDesignSection; the cast is what allows the detail
    // band to be added.
    design.setColumnHeader(columnHeaderBand);
    ((JRDesignSection) design.getDetailSection()).addBand(detailBand);
    design.setTitle(template.buildTitleBand(design, USABLE_WIDTH));
    design.setPageFooter(template.buildPageFooterBand(design, USABLE_WIDTH));

    // Called last, so any groups a subclass adds can rely on the fields, parameters and bands
    // already in the design.
    setCustomGroup(design, specs);
    return design;
  }

  /**
   * Hook for concrete reports to add custom groups to the design after the
   * generic column, title and footer parts have been assembled. Defaults to a no-op.
   */
  protected void setCustomGroup(JasperDesign design, List<ColumnSpec> specs) throws JRException {
  }

  /**
   * Delegates template lookup/compilation to the {@link CompiledReportCache}.
   */
  protected final JasperReport getOrCompileReport(Locale locale,
                                                  boolean ignorePagination,
                                                  CompiledReportCache.DesignSupplier designSupplier)
          throws JRException {
    return compiledReportCache.getOrCompile(locale, ignorePagination, designSupplier);
  }

  /**
   * Snapshots the template's band parameter values and then clears them from the
   * template so they cannot be applied again by a later fill. The returned map is
   * the caller's own copy.
   */
  protected final Map<String, Object> captureBandParameters() {
    AbstractJasperReportTemplate template = getReportTemplate();
    try {
      // The copy is taken before the clear, so the returned map survives it, and the caller can
      // add fill parameters without affecting the template.
      return new HashMap<>(template.getBandParameterValues());
    } finally {
      template.clearBandData();
    }
  }

  /**
   * Builds a detail-row cell that renders the row's field value with the given
   * style, alignment and position. Date values use a fixed display pattern.
   */
  protected static JRDesignTextField detailTextField(String fieldName,
                                                     Class<?> dataType,
                                                     int x,
                                                     int width,
                                                     JRDesignStyle style,
                                                     HorizontalTextAlignEnum alignment) {
    JRDesignTextField textField = new JRDesignTextField();
    textField.setX(x);
    textField.setY(0);
    textField.setWidth(width);
    textField.setHeight(AbstractJasperReportTemplate.DETAIL_ROW_HEIGHT);
    // CONTAINER_HEIGHT makes every cell take the height of the row's tallest cell, so stretched
    // cells keep the row aligned.
    textField.setStretchType(StretchTypeEnum.CONTAINER_HEIGHT);
    // Longer texts make the row grow instead of being clipped.
    textField.setTextAdjust(TextAdjustEnum.STRETCH_HEIGHT);
    // Leave a genuinely blank cell instead of leaking the null token.
    textField.setBlankWhenNull(true);

    // isAssignableFrom also matches subclasses of Date such as java.sql.Timestamp, which get the
    // same pattern.
    if (Date.class.isAssignableFrom(dataType)) {
      textField.setPattern("yyyy-MM-dd HH:mm");
    }

    JRDesignExpression expression = new JRDesignExpression();
    expression.setText(JasperExpressions.field(fieldName));
    textField.setExpression(expression);
    textField.setStyle(style);
    textField.setHorizontalTextAlign(alignment);
    return textField;
  }

  /**
   * Builds a column-header cell that renders the localized column title from the
   * fill parameter registered for the same {@code columnIndex}.
   */
  protected static JRDesignTextField columnHeaderTextField(int columnIndex, int x, int width,
                                                           JRDesignStyle style) {
    JRDesignTextField textField = new JRDesignTextField();
    textField.setX(x);
    textField.setY(0);
    textField.setWidth(width);
    textField.setHeight(AbstractJasperReportTemplate.COLUMN_HEADER_HEIGHT);
    textField.setStretchType(StretchTypeEnum.CONTAINER_HEIGHT);
    // Long column titles grow the header band instead of being clipped.
    textField.setTextAdjust(TextAdjustEnum.STRETCH_HEIGHT);

    JRDesignExpression expression = new JRDesignExpression();
    // Reads the parameter named for this index, so it must be built with the same index under
    // which buildDesign declares the parameter and prepareJasperPrint puts the title.
    expression.setText(JasperExpressions.parameter(columnHeaderParameterName(columnIndex)));
    textField.setExpression(expression);
    textField.setStyle(style);
    return textField;
  }

  /** Parameter name of the localized title for the column at {@code columnIndex}. */
  protected static String columnHeaderParameterName(int columnIndex) {
    // Index-based names keep headers independent of field names; for example, index 2 gives
    // COLUMN_HEADER_TITLE_2.
    return "COLUMN_HEADER_TITLE_" + columnIndex;
  }

  /**
   * Computes each column's width from the metadata-defined widths and resolves a
   * localized title per column. Columns that declare a width (> 0) keep it;
   * columns with width 0 share the remaining usable width (total usable width
   * minus the sum of declared widths) equally, but get at least
   * {@code MIN_COLUMN_WIDTH}.
   */
  protected static List<ColumnSpec> buildColumnSpecs(List<DynamicReportColumnDefinitionMetaData> metadata,
                                                     int usableWidth,
                                                     MessageSource messageSource,
                                                     Locale locale) {
    // With usable width 782 and declared widths 100, 200, 0 and 0, declaredWidth is 300 and each
    // of the two dynamic columns gets (782 - 300) / 2 = 241, the integer division dropping any
    // remainder. If the declared widths already sum to 760, (782 - 760) / 2 = 11 is raised to 50,
    // and the total then exceeds the usable width. With no dynamic columns, the width of 0 is
    // never used.
    int declaredWidth = metadata.stream().mapToInt(DynamicReportColumnDefinitionMetaData::getColumnWidth).sum();
    long dynamicColumnCount = metadata.stream()
            .filter(col -> col.getColumnWidth() == 0)
            .count();
    int dynamicColumnWidth = dynamicColumnCount > 0
            ? Math.max(MIN_COLUMN_WIDTH, (usableWidth - declaredWidth) / (int) dynamicColumnCount)
            : 0;

    List<ColumnSpec> specs = new ArrayList<>();
    for (DynamicReportColumnDefinitionMetaData col : metadata) {
      int width = col.getColumnWidth() > 0 ? col.getColumnWidth() : dynamicColumnWidth;
      // Spring's getMessage without a default throws NoSuchMessageException when the code has no
      // message for the locale, which aborts building the specs.
      String title = messageSource.getMessage(col.getMessageCode(), null, locale);
      specs.add(new ColumnSpec(col.getField(), title, col.getDataType(), width, col.getHorizontalTextAlignment()));
    }
    return specs;
  }

  /**
   * The page size comes from the request's pageable when present, otherwise from the default of
   * 50. In this class the three-argument page count ignores the dates and divides
   * getReportRowCount by that size.
   */
  protected void setDataInReportTemplate(ICachedReportObject object) {
    ReportRequestTransferObject reportRequestTransferObject = ((CachedReportObject) object).getReportRequestTransferObject();
    int pageSize = reportRequestTransferObject.getPageable() != null ? reportRequestTransferObject.getPageable().getPageSize() : getDefaultPageSize();
    getReportTemplate().setDataInReportTemplate(null,
            null,
            reportRequestTransferObject.getLocale(),
            getReportRowCount(),
            object.getCurrentPage(),
            getReportTotalPageCount(reportRequestTransferObject.getStartDate(), reportRequestTransferObject.getEndDate(), pageSize));
  }

  /**
   * Used only by the paginated CSV export; it keeps the real row count but fixes the current page
   * and the total page count at 1.
   */
  protected void setDataInCSVReportTemplate(ICachedReportObject object) {
    getReportTemplate().setDataInReportTemplate(null,
            null,
            ((CachedReportObject) object).getReportRequestTransferObject().getLocale(),
            getReportRowCount(),
            1,
            1); // dummy values
  }

  /**
   * Lets the request map its sort column names against this report's metadata; sortReport calls it
   * just before object.sort().
   */
  protected final void translateColumnNames(ICachedReportObject object) {
    ((CachedReportObject) object).getReportRequestTransferObject().translateColumnNames(getMetaData());
  }

  /**
   * Reports that do not override this count as empty, which makes their page count 0.
   */
  @Override
  public int getReportRowCount() {
    return 0;
  }

  /**
   * The range-based count defaults to 0 as well; nothing in this class calls it, so only
   * subclasses that override and use it give it meaning.
   */
  public long getReportRowCountByDateRange(ReportDateRangeFilters reportDateRangeFilters) {
    return 0;
  }

  @Override
  public int getDefaultPageSize() {
    return 50;
  }

  /**
   * Uses the default page size of 50 unless a subclass overrides either method.
   */
  @Override
  public int getReportTotalPageCount(long startDate, long endDate) {
    return getReportTotalPageCount(startDate, endDate, getDefaultPageSize());
  }

  /**
   * With 101 rows and a page size of 50, ceil(2.02) gives 3; 0 rows give 0. A page size of 0
   * divides to infinity (or to NaN for 0 rows), which the int cast turns into Integer.MAX_VALUE
   * (or 0).
   */
  @Override
  public int getReportTotalPageCount(long startDate, long endDate, int pageSize) {
    return (int) Math.ceil((double) getReportRowCount() / pageSize);
  }

  /**
   * Builds a request transfer object for the given page, sorted by the given
   * column in the given direction.
   */
  public ReportRequestTransferObject createReportRequestTransferObject(Locale locale,
                                                                       Pageable pageable,
                                                                       boolean fullReport,
                                                                       IReportColumnMetadata columnToSort,
                                                                       boolean isSortAscending,
                                                                       long startDate,
                                                                       long endDate
  ) {
    // columnToSort and pageable must not be null. Only the page number and size of the given
    // pageable are kept; its sort is replaced by a single-key sort on the column's key name.
    var sort =
            isSortAscending ?
                    Sort.by(columnToSort.getKeyName()).ascending() :
                    Sort.by(columnToSort.getKeyName()).descending();
    var newPageable = PageRequest.of(pageable.getPageNumber(), pageable.getPageSize(), sort);
    return new ReportRequestTransferObject(null,
            startDate,
            endDate,
            "",
            false,
            "",
            false,
            locale,
            null,
            null,
            null,
            messageSource,
            "",
            newPageable,
            0,
            fullReport);
  }


}
