/*
 * Builds the monthly delivery report as a flat table grouped by date. createReport passes the
 * request, the delivery manager and the quick report service into a DeliveryMonthlyReportData.
 * createDataSource expands each of its delivery report infos into one row per fixed scope.
 * setCustomGroup adds a Jasper group keyed on the GROUPNAME field, so each info's rows appear
 * under a header showing its formatted date. The GROUPNAME key written into every row map must
 * match the field and the group declared in setCustomGroup.
 */
package com.dravanix.server.manager.report.delivery.monthly;

import com.dravanix.info.IDeliveryReportInfo;
import com.dravanix.model.IDeliveryReport;
import com.dravanix.server.manager.delivery.IDeliveryManager;
import com.dravanix.server.manager.report.RequireGlobalReportAccess;
import com.dravanix.server.manager.report.caching.CachedReportObject;
import com.dravanix.server.manager.report.generic.AbstractJasperReportTemplate;
import com.dravanix.server.manager.report.generic.AbstractReportManager;
import com.dravanix.server.manager.report.generic.GlobalReportManager;
import com.dravanix.server.manager.report.generic.JasperExpressions;
import com.dravanix.server.manager.report.generic.ReportRequestTransferObject;
import com.dravanix.server.util.ReportUtil;
import com.dravanix.service.DynamicReportColumnDefinitionMetaData;
import com.dravanix.service.ICachedReportObject;
import com.dravanix.service.IQuickReportService;
import com.dravanix.util.FileUtil;
import com.dravanix.webui.reportmetadata.DeliveryMonthlyReportMetaDataUtilImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequireGlobalReportAccess
public class DeliveryMonthlyReportManager extends GlobalReportManager {

    /**
     * Shared key for the row map entry, the Jasper field and the group, so all three stay in step.
     */
    private static final String GROUPNAME = "GROUPNAME";

    private final List<DynamicReportColumnDefinitionMetaData> metaData = DeliveryMonthlyReportMetaDataUtilImpl
            .createColumnMetadata();

    @Autowired
    private IDeliveryManager deliveryManager;
    @Autowired
    private IQuickReportService quickReportService;
    @Autowired
    private DeliveryMonthlyReportTemplate reportTemplate;

    /**
     * -1 marks a missing count and is shown as n.a.; any other value, such as 42, becomes the text
     * 42.
     */
    private String convertToString(long value) {
        return value == -1 ? "n.a." : Long.toString(value);
    }

    @Override
    protected JRDataSource createDataSource(ICachedReportObject report) {
        // Core data table
        List<Integer> allScopes = List.of(0, 1, 2, 3, 20, 10);

        CachedReportObject rdo = (CachedReportObject) report;
        Locale locale = rdo.getReportRequestTransferObject().getLocale();

        List<Map<String, ?>> allData = new ArrayList<>();
        // Rows are built info by info and then scope by scope in the fixed list order, so three
        // infos give 18 rows, with each info's six rows kept together as the group header needs.
        for (IDeliveryReportInfo reportInfo : ((DeliveryMonthlyReportData) report).getDeliveryReportInfos()) {
            for (Integer scope : allScopes) {
                Map<String, Object> dataMap = new HashMap<>();

                dataMap.put(GROUPNAME, reportInfo.getFormattedDate());
                // The label column holds localized text for the key report.deliveryMonthly.scope
                // plus the scope number, for example report.deliveryMonthly.scope.20.
                dataMap.put(metaData.get(0).getField(),
                        messageSource.getMessage("report.deliveryMonthly.scope." + scope, null, locale));

                // When an info has no report for this scope, every value column falls back to n.a.
                // rather than a count.
                IDeliveryReport deliveryReport = ReportUtil.getDeliveryReportByScope(reportInfo.getReports(), scope);

                // Columns are filled by position, so the metadata must list at least seven columns
                // in this order: label, senders, recipients, downloads, deliveries, files and
                // total file size.
                dataMap.put(metaData.get(1).getField(), deliveryReport != null ? convertToString(deliveryReport.getSenderCount()) : "n.a.");
                dataMap.put(metaData.get(2).getField(), deliveryReport != null ? convertToString(deliveryReport.getRecipientCount()) : "n.a.");
                dataMap.put(metaData.get(3).getField(), deliveryReport != null ? convertToString(deliveryReport.getDownloadsCount()) : "n.a.");
                dataMap.put(metaData.get(4).getField(), deliveryReport != null ? convertToString(deliveryReport.getDeliveryCount()) : "n.a.");
                dataMap.put(metaData.get(5).getField(), deliveryReport != null ? convertToString(deliveryReport.getFileCount()) : "n.a.");
                // The byte sum is turned into text by FileUtil.bytesToString instead of
                // convertToString.
                dataMap.put(metaData.get(6).getField(), deliveryReport != null ? FileUtil.bytesToString(deliveryReport.getFileSizeSum()) : "n.a.");
                allData.add(dataMap);
            }
        }

        // Each map becomes one report row, and its keys match the design's field names.
        return new JRMapCollectionDataSource(allData);
    }

    @Override
    public CachedReportObject createReport(ReportRequestTransferObject reportRequestTransferObject) {
        return new DeliveryMonthlyReportData(reportRequestTransferObject, deliveryManager, quickReportService);
    }

    @Override
    protected List<DynamicReportColumnDefinitionMetaData> getMetaData() {
        return metaData;
    }

    @Override
    protected AbstractJasperReportTemplate getReportTemplate() {
        return reportTemplate;
    }

    @Override
    protected void setCustomGroup(JasperDesign jasperDesign, List<AbstractReportManager.ColumnSpec> reportColumns)
            throws JRException {

        // The group field is declared on the design first, so the group expression below can refer
        // to it.
        JRDesignField designField = new JRDesignField();
        designField.setName(JasperExpressions.fieldPath(GROUPNAME));
        designField.setValueClass(String.class);
        jasperDesign.addField(designField);

        JRDesignGroup group = new JRDesignGroup();
        group.setName(GROUPNAME);

        JRDesignExpression expression = new JRDesignExpression();
        // Jasper starts a new group whenever this value changes between consecutive rows, so two
        // adjacent infos with the same formatted date would share one header.
        expression.setText(JasperExpressions.field(GROUPNAME));
        group.setExpression(expression);

        JRDesignBand band = new JRDesignBand();
        // The band and the text field share GROUP_HEADER_HEIGHT, so the date text fills the header
        // band exactly.
        band.setHeight(AbstractJasperReportTemplate.GROUP_HEADER_HEIGHT);
        JRDesignTextField textField = new JRDesignTextField();
        textField.setX(0);
        textField.setY(0);
        textField.setWidth(USABLE_WIDTH);
        textField.setHeight(AbstractJasperReportTemplate.GROUP_HEADER_HEIGHT);
        JRDesignExpression groupNameExpression = new JRDesignExpression();
        groupNameExpression.setText(JasperExpressions.field(GROUPNAME));
        textField.setExpression(groupNameExpression);
        // The header takes the template's group style, so it looks the way the template defines
        // group headings.
        textField.setStyle(getReportTemplate().getGroupStyle());
        band.addElement(textField);
        ((JRDesignSection) group.getGroupHeaderSection()).addBand(band);

        jasperDesign.addGroup(group);
    }

    @Override
    protected void setDataInReportTemplate(ICachedReportObject report) {
        DeliveryMonthlyReportData rdo = (DeliveryMonthlyReportData) report;
        // Unlike the other managers, the last argument here is the number of delivery report
        // infos, for example 3 when three infos were loaded.
        reportTemplate.setDataInReportTemplate(rdo.getReportRequestTransferObject().getStartDate(),
                rdo.getReportRequestTransferObject().getEndDate(),
                rdo.getReportRequestTransferObject().getLocale(), rdo.getDeliveryReportInfos().size());
    }
}
