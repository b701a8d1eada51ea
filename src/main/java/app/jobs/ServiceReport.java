/*
 * Holds one work report's pricing state (item rate, tax code with IVA and RE percentages, discount
 * and surcharge percentages, and the derived totals) and computes, exports and prints it against a
 * DatabaseFacade. computeTotals sums product and service lines into gross, discount, surcharge,
 * net, tax and final totals, either with one rate on the net or, in alternate mode, per tax group
 * from buildTaxSummary. applyRates writes the per-line percentages that buildTaxSummary later
 * groups by, so it runs before them when lines change. The object crosses Android components as a
 * Parcelable whose read and write orders must match field for field. printTicket drives a
 * Bluetooth connect callback that formats and sends a ticket when the callback reports result
 * 2901.
 */
package app.jobs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import app.database.DatabaseFacade;
import app.document.model.ArticuloPrecioInfo;
import app.document.model.Article;
import app.document.model.ArticleColor;
import app.document.model.ArticleLine;
import app.document.model.TaxRate;
import app.document.model.TaxBreakdownLine;
import app.document.model.PaymentMethod;
import app.prefs.AppSettings;
import app.printer2.CollectionType;
import app.ticket.BluetoothPrinterPicker;
import app.ticket.MatricialPrinter;
import app.ticket.TicketFormatter;
import app.ticket.TicketPrinter;
import app.util.FileTools;
import app.util.NumberFormatter;
import app.util.PermissionHelper;
import app.clients.Client;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Fields are plain mutable state and nothing recomputes totals on its own, so callers must run
 * computeTotals after changing lines, percentages or the tax code before reading any total.
 */
public class ServiceReport implements Parcelable {

   /**
    * Id of the section this report belongs to; getSection, getServiceLines, getProductLines,
    * getValue, getRecord and getPartKey all derive from it.
    */
   private int partIndex;
   /**
    * Item type: only 1 lets getTaxRate look the tax code up, and printTicket treats 2 as a
    * non-ordinary receipt.
    */
   private int type;
   private int quantity;
   /**
    * Schedule id; loadRecord copies it from the client and getInterval resolves it through
    * findSchedule.
    */
   private int sourceId;
   /**
    * Price rate taken from the price info, narrowed from double to float in setPriceInfo, or 0
    * when there is none.
    */
   private float rate;
   /**
    * IVA and RE percentages in whole-percent units, copied from a TaxRate's min and max grade;
    * applyRates uses them as the fallback for lines whose article rate is not found.
    */
   private float ivaPercent;
   private float rePercent;
   /**
    * Discount and surcharge percentages, divided by 100 when applied; a zero value skips that step
    * in computeTotals.
    */
   private float discountPercent;
   private float surchargePercent;
   /**
    * Derived amounts written by computeTotals or restored from a parcel; they go stale if lines or
    * percentages change afterwards.
    */
   private double productsTotal;
   private double servicesTotal;
   private double grossTotal;
   private double discountAmount;
   private double surchargeAmount;
   private double netTotal;
   private double ivaAmount;
   private double reAmount;
   private double finalTotal;
   private double fixedAmount;
   private String name;
   private String taxCode;
   private String unitCode;
   private String unit;
   private String note;

   /**
    * Epoch milliseconds; 0 means unset, which makes the matching Calendar getter return null.
    */
   private long startMillis;
   private long endMillis;
   /**
    * Collection type code resolved by getTypeInfo; the short constructor sets it to '*'.
    */
   private char typeCode;
   private String description;
   private String remarks;
   private boolean taxed;
   private boolean invoiced;
   /**
    * Report kind: 2, 3 and 4 count as printable, and 3 alone as special.
    */
   private int kind;

   /**
    * Assigns every field as given, with no validation and no derived totals; its parameter order
    * differs from both the field order and the parcel order, so match arguments by position with
    * care.
    */
   public ServiceReport(int partIndex, long startMillis, int type, String name, float rate, int quantity, String taxCode,
           float ivaPercent, float rePercent, int sourceId, float discountPercent, float surchargePercent,
           String unitCode, String unit, double productsTotal, double servicesTotal, double grossTotal,
           double discountAmount, double surchargeAmount, double netTotal, double ivaAmount, double reAmount,
           double finalTotal, String note, double fixedAmount, long endMillis, char typeCode, String description,
           String remarks, boolean taxed, boolean invoiced, int kind) {
       this.partIndex = partIndex;
       this.startMillis = startMillis;
       this.type = type;
       this.quantity = quantity;
       this.sourceId = sourceId;
       this.rate = rate;
       this.ivaPercent = ivaPercent;
       this.rePercent = rePercent;
       this.discountPercent = discountPercent;
       this.surchargePercent = surchargePercent;
       this.productsTotal = productsTotal;
       this.servicesTotal = servicesTotal;
       this.grossTotal = grossTotal;
       this.discountAmount = discountAmount;
       this.surchargeAmount = surchargeAmount;
       this.netTotal = netTotal;
       this.ivaAmount = ivaAmount;
       this.reAmount = reAmount;
       this.finalTotal = finalTotal;
       this.fixedAmount = fixedAmount;
       this.name = name;
       this.taxCode = taxCode;
       this.unitCode = unitCode;
       this.unit = unit;
       this.note = note;
       this.endMillis = endMillis;
       this.typeCode = typeCode;
       this.description = description;
       this.remarks = remarks;
       this.taxed = taxed;
       this.invoiced = invoiced;
       this.kind = kind;
   }

   /**
    * Starts a blank report stamped with the current time, type 1, type code '*', no end time and
    * zero amounts; with a null tax code getTaxRate returns the exempt rate until one is set.
    */
   public ServiceReport(int partIndex) {
       this(partIndex, Calendar.getInstance().getTimeInMillis(), 1, null, 0.0F, 0, null, 0.0F, 0.0F, 0, 0.0F, 0.0F, null, null,
               0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, null, 0.0, 0L, '*', null, null, false, false, 0);
   }

   public int getPartIndex(){ return partIndex; }
   public int getType() { return type; }
   public int getQuantity() { return quantity; }
   public float getIvaPercent() { return ivaPercent; }
   public float getRePercent() { return rePercent; }
   public float getDiscountPercent() { return discountPercent; }
   public float getSurchargePercent() { return surchargePercent; }
   public double getProductsTotal() { return productsTotal; }
   public double getServicesTotal() { return servicesTotal; }
   public double getGrossTotal() { return grossTotal; }
   public double getDiscountAmount() { return discountAmount; }
   public double getSurchargeAmount() { return surchargeAmount; }
   public double getNetTotal() { return netTotal; }
   public double getIvaAmount() { return ivaAmount; }
   public double getReAmount() { return reAmount; }
   public double getFinalTotal() { return finalTotal; }
   public String getName() { return name; }
   public String getTaxCode() { return taxCode; }
   public String getUnitCode() { return unitCode; }
   public String getUnit() { return unit; }
   public String getNote() { return note; }
   public int getSourceId() { return sourceId; }

   public long getStartMillis() { return startMillis; }
   public long getEndMillis() { return endMillis; }
   public char getTypeCode() { return typeCode; }
   public String getDescription() { return description; }
   public String getRemarks() { return remarks; }
   public int getKind() { return kind; }
   public float getRate() { return rate; }

   /**
    * Builds a fresh Calendar on each call, so callers may change it without touching the report;
    * returns null while the time is 0.
    */
   public Calendar getStartCalendar() {
       if (startMillis != 0) {
           Calendar c = Calendar.getInstance();
           c.setTimeInMillis(startMillis);
           return c;
       }
       return null;
   }

   public Calendar getEndCalendar() {
       if (endMillis != 0) {
           Calendar c = Calendar.getInstance();
           c.setTimeInMillis(endMillis);
           return c;
       }
       return null;
   }

   public void setPartIndex(int partIndex) { this.partIndex = partIndex; }
   public void setStartMillis(long startMillis) { this.startMillis = startMillis; }
   public void setEndMillis(long endMillis) { this.endMillis = endMillis; }
   public void setTypeCode(char typeCode) { this.typeCode = typeCode; }

   public void setType(int type) { this.type = type; }
   public void setTaxed(boolean taxed) { this.taxed = taxed; }
   public void setInvoiced(boolean invoiced) { this.invoiced = invoiced; }
   public void setKind(int kind) { this.kind = kind; }
   public void setSourceId(int sourceId) { this.sourceId = sourceId; }
   public void setRate(float rate) { this.rate = rate; }
   public void setQuantity(int quantity) { this.quantity = quantity; }
   public void setIvaPercent(float ivaPercent) { this.ivaPercent = ivaPercent; }
   public void setRePercent(float rePercent) { this.rePercent = rePercent; }
   public void setDiscountPercent(float discountPercent) { this.discountPercent = discountPercent; }
   public void setSurchargePercent(float surchargePercent) { this.surchargePercent = surchargePercent; }
   public void setProductsTotal(double productsTotal) { this.productsTotal = productsTotal; }
   public void setServicesTotal(double servicesTotal) { this.servicesTotal = servicesTotal; }
   public void setGrossTotal(double grossTotal) { this.grossTotal = grossTotal; }
   public void setDiscountAmount(double discountAmount) { this.discountAmount = discountAmount; }
   public void setSurchargeAmount(double surchargeAmount) { this.surchargeAmount = surchargeAmount; }
   public void setNetTotal(double netTotal) { this.netTotal = netTotal; }
   public void setIvaAmount(double ivaAmount) { this.ivaAmount = ivaAmount; }
   public void setReAmount(double reAmount) { this.reAmount = reAmount; }
   public void setFinalTotal(double finalTotal) { this.finalTotal = finalTotal; }
   /**
    * Private, so the name changes only through setPriceInfo, the constructors or the parcel.
    */
   private void setName(String name) { this.name = name; }
   public void setTaxCode(String taxCode) { this.taxCode = taxCode; }
   public void setUnitCode(String unitCode) { this.unitCode = unitCode; }
   public void setUnit(String unit) { this.unit = unit; }
   public void setNote(String note) { this.note = note; }
   public void setDescription(String description) { this.description = description; }
   public void setFixedAmount(double fixedAmount) { this.fixedAmount = fixedAmount; }
   public void setRemarks(String remarks) { this.remarks = remarks; }

   /**
    * Min grade maps to the IVA percent and max grade to RE. A null tax becomes code "EXENTO" with
    * both percents 0, the same code that computeTotals and getTaxRate treat as exempt.
    */
   public void setTaxRate(TaxRate tax){
       if(tax != null){
           setTaxCode(tax.getCode());
           setIvaPercent(tax.getMinGrade());
           setRePercent(tax.getMaxGrade());
       }else{
           setTaxCode("EXENTO");
           setIvaPercent(0.0F);
           setRePercent(0.0F);
       }
   }

   /**
    * A null price info clears the name and rate to null and 0; the name is what getDecimals later
    * looks up.
    */
   public void setPriceInfo(ArticuloPrecioInfo priceInfo){
       if(priceInfo != null){
           setName(priceInfo.getName());
           setRate((float) priceInfo.getRate());
       }else{
           setName(null);
           setRate(0.0F);
       }
   }

   /**
    * Copies schedule id, tarifa and price info from the client with recordId; with no such client
    * the report is left unchanged. The facade is not opened here, so the caller handles open and
    * close.
    */
   public void loadRecord(DatabaseFacade repo, int recordId){
       Client rec = repo.findAccount(recordId);
       if(rec != null){
           setSourceId(rec.getScheduleId());
           setQuantity(rec.getTarifa());
           setPriceInfo(rec.getTrack(repo));
       }
   }

   /**
    * Callers below check for a null section and fall back to empty lists, 0 or null.
    */
   public Service getSection(DatabaseFacade repo){
       return repo.findSection(partIndex);
   }

   public PaymentMethod getInterval(DatabaseFacade repo){
      return repo.findSchedule(sourceId);
   }

   /**
    * Follows section to order and returns the order's item id, or 0 when there is no section, the
    * order id is 0 or negative, or the order cannot be loaded.
    */
   public int getValue(DatabaseFacade repo){
        Service s2 = getSection(repo);
        if(s2 != null){
            if(s2.getOrderId() > 0){
                Order order = s2.loadOrder(repo);
                if(order != null){
                    return order.getItemId();
                }
            }
        }
        return 0;
   }

   /**
    * Only items of type 1 with a code other than "EXENTO" look up their rate. Every other case
    * returns TaxRate.exempt().
    */
   public TaxRate getTaxRate(DatabaseFacade repo){
      if(taxCode != null && !taxCode.equals("EXENTO") && type == 1){
          return repo.findByName(taxCode);
      }
       return TaxRate.exempt();
   }

   /**
    * Empty list when the section is missing; isAlternate is handed straight to listLines.
    */
   public List<ServiceMaterial> getServiceLines(DatabaseFacade repo, boolean isAlternate){
       Service s2 = getSection(repo);
       if(s2 != null){
           return s2.listLines(repo, isAlternate);
       }
       return new ArrayList<>();
   }

   /**
    * Passes null for both listTasks filters; empty list when the section is missing.
    */
   public List<JobLine> getProductLines(DatabaseFacade repo){
       Service s2 = getSection(repo);
       if(s2 != null){
           return s2.listTasks(repo, null, null);
       }
       return new ArrayList<>();
   }

   /**
    * Writes each material line's IVA percent (bonus) and RE percent (penalty) and saves it;
    * buildTaxSummary later groups lines by these two values. Lines come from the section with id
    * rateCode, which is dereferenced directly, so it must exist, and tax must be non-null.
    * Non-alternate mode gives every line tax's grades. Alternate mode uses each article's own rate
    * from findExemption, falling back to this report's percents, but zeroes any side whose grade
    * in tax is 0; lines without an article take tax's grades.
    */
   public void applyRates(int rateCode, TaxRate tax, boolean isAlternate, DatabaseFacade repo){
        repo.open();
        List<ServiceMaterial> readings = repo.findSection(rateCode).listLines(repo, false);
        if(isAlternate){
            for (int i = 0; i < readings.size(); i++) {
              ArticleLine reading = readings.get(i);
                Article articleType = reading.loadType(repo);
                if(articleType != null){
                    TaxRate articleTax = repo.findExemption(articleType.getIva());
                    // Example: tax 21/5.2 with article rate 10/1.4 gives bonus 10 and penalty 1.4;
                    // tax 21/0 gives bonus 10 and penalty 0.
                    if(tax.getMinGrade() > 0){
                        if(articleTax != null){
                            reading.setBonus(articleTax.getMinGrade());
                        }else{
                            reading.setBonus(getIvaPercent());
                        }
                    }else{
                        reading.setBonus(0);
                    }
                    if(tax.getMaxGrade() > 0){
                        if(articleTax != null){
                            reading.setPenalty(articleTax.getMaxGrade());
                        }else{
                            reading.setPenalty(getRePercent());
                        }
                    }else{
                        reading.setPenalty(0);
                    }
                }else{
                    reading.setBonus(tax.getMinGrade());
                    reading.setPenalty(tax.getMaxGrade());
                }
                repo.updateMaterialLine(reading, false);
            }
        }else{
            for (int i = 0; i < readings.size(); i++) {
               ArticleLine rangeData = readings.get(i);
               rangeData.setBonus(tax.getMinGrade());
               rangeData.setPenalty(tax.getMaxGrade());
               repo.updateMaterialLine(rangeData, false);
            }
        }
        repo.close();
   }

   /**
    * Recomputes every derived total from the lines of section partId, which is passed in rather
    * than read from partIndex. Discount, surcharge, net, taxes and final total follow in that
    * order because each step uses the one before. The facade is opened only around reads, and in
    * alternate mode buildTaxSummary opens and closes it again on its own.
    */
   public void computeTotals(int partId, int numDecimals, boolean isAlternate, DatabaseFacade repo){
       BigDecimal productsTotal = BigDecimal.ZERO;
       BigDecimal servicesTotal = BigDecimal.ZERO;
       BigDecimal discountTotal = BigDecimal.ZERO;
       BigDecimal surchargeTotal = BigDecimal.ZERO;
       BigDecimal taxesTotal = BigDecimal.ZERO;

       repo.open();
       List<JobLine> producLines = repo.listWorkLines(partId, null, null);
       List<ServiceMaterial> serviceLines = repo.listServiceMaterials(partId, false);
       repo.close();

       for (JobLine prodLine : producLines) {
            // Each line total is scaled to numDecimals before it is added, so rounding happens per
            // line rather than once on the sum.
            BigDecimal bdcProd = NumberFormatter.doubleToScaledBigDecimal(prodLine.getTotal(), numDecimals);
            productsTotal = productsTotal.add(bdcProd);
       }
       setProductsTotal(productsTotal.doubleValue());

       for (ArticleLine serviceLine : serviceLines) {
            // Service lines contribute their getWeight value as their amount.
            BigDecimal bdcService = NumberFormatter.doubleToScaledBigDecimal(serviceLine.getWeight(), numDecimals);
            servicesTotal = servicesTotal.add(bdcService);
       }
       setServicesTotal(servicesTotal.doubleValue());

       BigDecimal grossTotal = productsTotal.add(servicesTotal);
       setGrossTotal(grossTotal.doubleValue());

	    // Percentages become BigDecimal so the division by 100 runs at 10 decimal places with the
	    // shared rounding mode.
	    BigDecimal bdcGrossTotal = NumberFormatter.doubleToBigDecimal(getGrossTotal());
	    BigDecimal bdcDiscountPercent = NumberFormatter.floatToBigDecimal(getDiscountPercent());
	    BigDecimal bdcSurchargePercent = NumberFormatter.floatToBigDecimal(getSurchargePercent());
	    //descuento total (%descuento * total)
	    if(getDiscountPercent() != 0){

           // Example: gross 125 at 20% gives rate 0.2 and discount 25.00.
           BigDecimal discountRate = bdcDiscountPercent.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode);
           discountTotal = bdcGrossTotal.multiply(discountRate);
           discountTotal = discountTotal.setScale(numDecimals, NumberFormatter.roundingMode);
       }
       setDiscountAmount(discountTotal.doubleValue());

       //recargo (%recargo * total - %descuento)
       if(getSurchargePercent() != 0){
           // With a discount the surcharge applies to the discounted amount: gross 200 with 10%
           // discount 20.00 and 5% surcharge on 180 gives 9.00.
           if(getDiscountPercent() != 0){
               surchargeTotal = bdcGrossTotal.subtract(discountTotal);
               BigDecimal surchargeRate = bdcSurchargePercent.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode);
               surchargeTotal = surchargeTotal.multiply(surchargeRate);
               surchargeTotal = surchargeTotal.setScale(numDecimals, NumberFormatter.roundingMode);

           }else{
               BigDecimal recargeRate = bdcSurchargePercent.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode);
               surchargeTotal = bdcGrossTotal.multiply(recargeRate);
               surchargeTotal = surchargeTotal.setScale(numDecimals, NumberFormatter.roundingMode);
           }
       }
       setSurchargeAmount(surchargeTotal.doubleValue());

       //total = total - %descuento - %rec
       BigDecimal netTotal = bdcGrossTotal.subtract(discountTotal).subtract(surchargeTotal);
       netTotal = netTotal.setScale(numDecimals, NumberFormatter.roundingMode);
       setNetTotal(netTotal.doubleValue());

	    //calculate taxes from TaxRate
       BigDecimal bdcIvaAmount = BigDecimal.ZERO;
       BigDecimal bdcReAmount = BigDecimal.ZERO;
	    // A null or "EXENTO" code leaves both tax amounts at zero, so the final total equals the
	    // net.
	    if(getTaxCode() == null || getTaxCode().equals("EXENTO")){
         taxesTotal = BigDecimal.ZERO;
       }else{
         repo.open();
         // The rate found by name decides which tax sides apply, with its min grade as IVA and max
         // grade as RE.
         TaxRate rate = repo.findByName(getTaxCode());
         if(isAlternate){
             //calculate taxes per article rate
             List<TaxBreakdownLine> taxSummary = buildTaxSummary(numDecimals, repo);
               for (int i = 0; i < taxSummary.size(); i++) {
                  TaxBreakdownLine gradeTotal = taxSummary.get(i);
                  // Numbers the groups 0, 1, 2 and on in list order.
                  gradeTotal.setIndex(i);
                  BigDecimal bdcAverage = gradeTotal.getAverage(); //base imponible

                  // A group's IVA percent applies only when the report's rate charges IVA; for
                  // example base 90 at 21% adds 18.90.
                  if(rate.getMinGrade() > 0){
                      BigDecimal bdcGradePercent = NumberFormatter.floatToBigDecimal(gradeTotal.getWeight());
                      BigDecimal gradeIva = bdcAverage.multiply(bdcGradePercent.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode));
                      gradeIva = gradeIva.setScale(numDecimals, NumberFormatter.roundingMode);
                      bdcIvaAmount = bdcIvaAmount.add(gradeIva);
                      taxesTotal = taxesTotal.add(gradeIva);
                  }

                  // RE follows the same rule with the group's RE percent; base 90 at 5.2% adds
                  // 4.68.
                  if(rate.getMaxGrade() > 0){
                      BigDecimal bdcThreshold = NumberFormatter.floatToBigDecimal(gradeTotal.getThreshold());
                      BigDecimal gradeRe = bdcAverage.multiply(bdcThreshold.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode));
                      gradeRe = gradeRe.setScale(numDecimals, NumberFormatter.roundingMode);
                      bdcReAmount = bdcReAmount.add(gradeRe);
                      taxesTotal = taxesTotal.add(gradeRe);
                  }
               }
         }else{
           // Single-rate mode applies the report rate to the whole net: net 100 at 21% and 5.2%
           // gives 21 and 5.2.
           BigDecimal bdcGradePercent = NumberFormatter.floatToBigDecimal(rate.getMinGrade());
           BigDecimal bdcThreshold = NumberFormatter.floatToBigDecimal(rate.getMaxGrade());
           bdcIvaAmount = netTotal.multiply(bdcGradePercent.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode));
           bdcReAmount = netTotal.multiply(bdcThreshold.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode));
           taxesTotal = bdcIvaAmount.add(bdcReAmount);
         }
         repo.close();
      }
      // Only the combined tax is scaled here; in single-rate mode the stored IVA and RE amounts
      // keep the unscaled product.
      taxesTotal = taxesTotal.setScale(numDecimals, NumberFormatter.roundingMode);
      setIvaAmount(bdcIvaAmount.doubleValue());
      setReAmount(bdcReAmount.doubleValue());

       //total factura = total + IVA + RE
       BigDecimal finalTotal = netTotal.add(taxesTotal);
       finalTotal = finalTotal.setScale(numDecimals, NumberFormatter.roundingMode);
       setFinalTotal(finalTotal.doubleValue());
   }

   /**
    * Groups product and service lines into one TaxBreakdownLine per distinct IVA and RE percentage
    * pair. It then computes each group's taxable base after discount and surcharge, and its IVA
    * and RE amounts. With no lines it returns an empty list.
    */
   public List<TaxBreakdownLine> buildTaxSummary(int numDecimals, DatabaseFacade repo){
       repo.open();
       // entity is the report's own rate (exempt unless type is 1 with a real code); its grades
       // decide which label parts and which tax amounts every group gets.
       final TaxRate entity = getTaxRate(repo);
       List<JobLine> productLines = getProductLines(repo);
       List<ServiceMaterial> serviceLines = getServiceLines(repo, false);
       List<TaxBreakdownLine> tempSummary = new ArrayList<>();
       // Becomes true when the first group is added, so it tracks whether tempSummary is non-empty
       // and decides whether later lines search for a matching group.
       boolean hasTasks = false;
       Service s2 = getSection(repo);
       // Product lines are grouped only when the section has a flagged task and the task totals
       // sum above zero; otherwise only material lines are summarized.
       if(s2 != null && s2.hasFlaggedTask(repo)) {
           double totalTasks = s2.sumTaskTotals(repo);
           if(totalTasks > BigDecimal.ZERO.doubleValue()){
               for (int i = 0; i < productLines.size(); i++) {
                  boolean exists = false;
                  JobLine prodLine = productLines.get(i);
                  // Totals enter at full precision here, while computeTotals scales each line
                  // first.
                  BigDecimal total = NumberFormatter.doubleToBigDecimal(prodLine.getTotal());
                  Article sa = prodLine.findTaskRef(repo);
                  TaxRate taxRange;
                  // A line without a referenced article falls into the group of the exempt rate.
                  if(sa != null){
                      taxRange = repo.findExemption(sa.getIva());
                  }else{
                      taxRange = TaxRate.exempt();
                  }

                 //suma de cada concepto por tramo de IVA/RE
                 if(i != 0){
                     for (int j = 0; j < tempSummary.size(); j++) {
                        TaxBreakdownLine gradeTotal = tempSummary.get(j);
                        // Matching uses exact float equality on both percentages, so values that
                        // differ only slightly form separate groups.
                        if(gradeTotal.getWeight() == taxRange.getMinGrade() && gradeTotal.getThreshold() == taxRange.getMaxGrade()){
                            exists = true;
                            gradeTotal.addToSum(total);
                            tempSummary.set(j, gradeTotal);
                            break;
                        }
                     }
                     if(!exists){
                         String gradeLb = "";
                         String thresholdLb = "";
                         // Label parts appear only for the sides the report's rate charges: a rate
                         // of 21/0 yields only the IVA part, two parts are joined with " - ", and
                         // neither yields an empty label.
                         if(entity.getMinGrade() > 0){
                             gradeLb = "IVA: "+NumberFormatter.formatFloatDecimal(taxRange.getMinGrade(), 2, true)+"%";
                         }
                         if(entity.getMaxGrade() > 0){
                             thresholdLb = "RE: "+NumberFormatter.formatFloatDecimal(taxRange.getMaxGrade(), 2, true)+"%";
                         }
                         String labelbr = "";
                         if(!gradeLb.isEmpty() && !thresholdLb.isEmpty()){
                             labelbr = gradeLb +" - "+thresholdLb;
                         }else{
                             labelbr = gradeLb.isEmpty() ? thresholdLb : gradeLb;
                         }
                         // A new group's sum starts at this line's total, and its other amounts
                         // stay zero until the final pass.
                         tempSummary.add(new TaxBreakdownLine(0, labelbr, total, BigDecimal.ZERO, taxRange.getMinGrade(), BigDecimal.ZERO, taxRange.getMaxGrade(), BigDecimal.ZERO, BigDecimal.ZERO));
                     }
                  }else{
                     String gradeLb = "";
                     String thresholdLb = "";
                     if(entity.getMinGrade() > 0){
                        gradeLb = "IVA: "+NumberFormatter.formatFloatDecimal(taxRange.getMinGrade(), 2, true)+"%";
                     }
                     if(entity.getMaxGrade() > 0){
                         thresholdLb = "RE: "+NumberFormatter.formatFloatDecimal(taxRange.getMaxGrade(), 2, true)+"%";
                     }
                     String labelbr = "";
                     if(!gradeLb.isEmpty() && !thresholdLb.isEmpty()){
                         labelbr = gradeLb +" - "+thresholdLb;
                     }else{
                         labelbr = gradeLb.isEmpty() ? thresholdLb : gradeLb;
                     }
                     tempSummary.add(new TaxBreakdownLine(0, labelbr, total, BigDecimal.ZERO, taxRange.getMinGrade(), BigDecimal.ZERO, taxRange.getMaxGrade(), BigDecimal.ZERO, BigDecimal.ZERO));
                     hasTasks = true;
                  }
                }
           }
       }

       // Material lines group by the bonus and penalty percentages that applyRates stored on them,
       // adding their weight as the amount.
       for (int i = 0; i < serviceLines.size(); i++) {
            boolean exists = false;
            ArticleLine serviceLine = serviceLines.get(i);
            BigDecimal weight = NumberFormatter.doubleToBigDecimal(serviceLine.getWeight());
           // With no group yet, the line opens one and sets hasTasks so later lines search for a
           // match.
           if(hasTasks){
             for (int j = 0; j < tempSummary.size(); j++) {
                TaxBreakdownLine gradeTotal = tempSummary.get(j);
                if(gradeTotal.getWeight() == serviceLine.getBonus() && gradeTotal.getThreshold() == serviceLine.getPenalty()){
                    exists = true;
                    gradeTotal.addToSum(weight);
                    tempSummary.set(j, gradeTotal);
                    break;
                }
             }
             if(!exists){
                 String gradeLb = "";
                 String thresholdLb = "";
                 if(entity.getMinGrade() > 0){
                     gradeLb = "IVA: "+NumberFormatter.formatFloatDecimal(serviceLine.getBonus(), 2, true)+"%";
                 }
                 if(entity.getMaxGrade() > 0){
                     thresholdLb = "RE: "+NumberFormatter.formatFloatDecimal(serviceLine.getPenalty(), 2, true)+"%";
                 }
                 String labelbr = "";
                 if(!gradeLb.isEmpty() && !thresholdLb.isEmpty()){
                     labelbr = gradeLb +" - "+thresholdLb;
                 }else{
                     labelbr = gradeLb.isEmpty() ? thresholdLb : gradeLb;
                 }
                 tempSummary.add(new TaxBreakdownLine(0, labelbr, weight, BigDecimal.ZERO, serviceLine.getBonus(), BigDecimal.ZERO, serviceLine.getPenalty(), BigDecimal.ZERO, BigDecimal.ZERO));
             }
           }else{
             String gradeLb = "";
             String thresholdLb = "";
             if(entity.getMinGrade() > 0){
                 gradeLb = "IVA: "+NumberFormatter.formatFloatDecimal(serviceLine.getBonus(), 2, true)+"%";
             }
             if(entity.getMaxGrade() > 0){
                 thresholdLb = "RE: "+NumberFormatter.formatFloatDecimal(serviceLine.getPenalty(), 2, true)+"%";
             }
             String labelbr = "";
             if(!gradeLb.isEmpty() && !thresholdLb.isEmpty()){
                 labelbr = gradeLb +" - "+thresholdLb;
             }else{
                 labelbr = gradeLb.isEmpty() ? thresholdLb : gradeLb;
             }
             tempSummary.add(new TaxBreakdownLine(0, labelbr, weight, BigDecimal.ZERO, serviceLine.getBonus(), BigDecimal.ZERO, serviceLine.getPenalty(), BigDecimal.ZERO, BigDecimal.ZERO));
             hasTasks = true;
           }
       }

       // The final pass turns each group's sum into a taxable base and tax amounts, using the same
       // discount-then-surcharge rule as computeTotals.
       for (int i = 0; i < tempSummary.size(); i++) {
           TaxBreakdownLine gradeTotal = tempSummary.get(i);
           BigDecimal sum = gradeTotal.getSum();
           BigDecimal discountPercent = NumberFormatter.floatToBigDecimal(getDiscountPercent());
           BigDecimal surchargePercent = NumberFormatter.floatToBigDecimal(getSurchargePercent());
           BigDecimal discountTotal = BigDecimal.ZERO;
           //descuento total (%descuento*grageTotal)
           if(!discountPercent.equals(discountTotal)){
               discountTotal = sum.multiply(discountPercent).divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode);
               discountTotal = discountTotal.setScale(numDecimals, NumberFormatter.roundingMode);
           }
           //recargo (%recargo * (TOTAL - %descuento))
           BigDecimal surchargeTotal = BigDecimal.ZERO;
           if(!surchargePercent.equals(surchargeTotal)){
               if(getDiscountPercent() != 0){
                   surchargeTotal = sum.subtract(discountTotal);
                   BigDecimal surchargeRate = surchargePercent.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode);
                   surchargeTotal = surchargeTotal.multiply(surchargeRate);
                   surchargeTotal = surchargeTotal.setScale(numDecimals, NumberFormatter.roundingMode);
               }else{
                   BigDecimal recargeRate = surchargePercent.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode);
                   surchargeTotal = sum.multiply(recargeRate);
                   surchargeTotal = surchargeTotal.setScale(numDecimals, NumberFormatter.roundingMode);
               }
           }
           // Example: sum 100 with a 10% discount of 10.00 and no surcharge gives base 90.00.
           BigDecimal average = sum.subtract(discountTotal).subtract(surchargeTotal);
           average = average.setScale(numDecimals, NumberFormatter.roundingMode);
           gradeTotal.setAverage(average);

           //calcular cuotas de IVA y RE sobre la base imponible
           BigDecimal ivaAmount = BigDecimal.ZERO;
           BigDecimal reAmount = BigDecimal.ZERO;
           // IVA goes to points and RE to bonus, each only when the report's rate charges that
           // side; adjusted holds their sum, for example 18.90 + 4.68 = 23.58 at 21% and 5.2% on
           // base 90.
           if(entity.getMinGrade() > 0){
              BigDecimal bdcGradePercent = NumberFormatter.floatToBigDecimal(gradeTotal.getWeight());
              ivaAmount = average.multiply(bdcGradePercent.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode));
              ivaAmount = ivaAmount.setScale(numDecimals, NumberFormatter.roundingMode);
              gradeTotal.setPoints(ivaAmount);
           }
           if(entity.getMaxGrade() > 0){
              BigDecimal bdcThreshold = NumberFormatter.floatToBigDecimal(gradeTotal.getThreshold());
              reAmount = average.multiply(bdcThreshold.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode));
              reAmount = reAmount.setScale(numDecimals, NumberFormatter.roundingMode);
              gradeTotal.setBonus(reAmount);
           }
           BigDecimal subtotal = ivaAmount.add(reAmount);
           gradeTotal.setAdjusted(subtotal);
       }
       repo.close();
       // Groups come back in the order they were first created.
       return tempSummary;
   }

    /**
     * Resolves typeCode through findCode.
     */
    public CollectionType getTypeInfo(DatabaseFacade repo) {
        return repo.findCode(typeCode);
    }

    public boolean isPrintableKind(){
        return kind == 2 || kind == 3 || kind == 4;
    }

    public boolean isTaxed(){ return taxed; }

    public boolean isInvoiced() {
        return invoiced;
    }

    public boolean isSpecialKind(){
        return kind == 3;
    }

    /**
     * The decimal count comes from the price info found by name and defaults to 2 when none is
     * found; printTicket uses it to scale the tax summary.
     */
    public int getDecimals(DatabaseFacade repo){
        ArticuloPrecioInfo priceInfo = repo.findTrack(getName());
        if(priceInfo != null)
            return priceInfo.getDecimals();
        return 2;
    }

    /**
     * Null when there is no section; otherwise whatever the section's loadSubtype returns.
     */
    public Client getRecord(DatabaseFacade repo) {
        Service s2 = getSection(repo);
        Client rec = null;
        if(s2 != null){
            rec = s2.loadSubtype(repo);
        }
        return rec;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a change to one side must be
     * mirrored on the other. typeCode travels as an int and is cast back to char, and the two
     * booleans travel as bytes, where non-zero means true.
     */
    protected ServiceReport(Parcel in) {
          partIndex = in.readInt();
          type = in.readInt();
          quantity = in.readInt();
          sourceId = in.readInt();
          rate = in.readFloat();
          ivaPercent = in.readFloat();
          rePercent = in.readFloat();
          discountPercent = in.readFloat();
          surchargePercent = in.readFloat();
          productsTotal = in.readDouble();
          servicesTotal = in.readDouble();
          grossTotal = in.readDouble();
          discountAmount = in.readDouble();
          surchargeAmount = in.readDouble();
          netTotal = in.readDouble();
          ivaAmount = in.readDouble();
          reAmount = in.readDouble();
          finalTotal = in.readDouble();
          fixedAmount = in.readDouble();
          name = in.readString();
          taxCode = in.readString();
          unitCode = in.readString();
          unit = in.readString();
          note = in.readString();
          startMillis = in.readLong();
          endMillis = in.readLong();
          typeCode = (char) in.readInt();
          description = in.readString();
          remarks = in.readString();
          taxed = in.readByte() != 0;
          invoiced = in.readByte() != 0;
          kind = in.readInt();
      }

    /**
     * Required by Parcelable; rebuilds reports through the Parcel constructor.
     */
    public static final Creator<ServiceReport> CREATOR = new Creator<ServiceReport>() {
        @Override
        public ServiceReport createFromParcel(Parcel in) {
            return new ServiceReport(in);
        }

        @Override
        public ServiceReport[] newArray(int size) {
            return new ServiceReport[size];
        }
    };

    /**
     * Example: partIndex 7 gives "parte_7".
     */
    public String getPartKey() {
      return "parte_"+partIndex;
    }

    public double getFixedAmount() {
      return fixedAmount;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(partIndex);
        dest.writeInt(type);
        dest.writeInt(quantity);
        dest.writeInt(sourceId);
        dest.writeFloat(rate);
        dest.writeFloat(ivaPercent);
        dest.writeFloat(rePercent);
        dest.writeFloat(discountPercent);
        dest.writeFloat(surchargePercent);
        dest.writeDouble(productsTotal);
        dest.writeDouble(servicesTotal);
        dest.writeDouble(grossTotal);
        dest.writeDouble(discountAmount);
        dest.writeDouble(surchargeAmount);
        dest.writeDouble(netTotal);
        dest.writeDouble(ivaAmount);
        dest.writeDouble(reAmount);
        dest.writeDouble(finalTotal);
        dest.writeDouble(fixedAmount);
        dest.writeString(name);
        dest.writeString(taxCode);
        dest.writeString(unitCode);
        dest.writeString(unit);
        dest.writeString(note);
        dest.writeLong(startMillis);
        dest.writeLong(endMillis);
        // The char widens to int here, and the reader casts it back.
        dest.writeInt(typeCode);
        dest.writeString(description);
        dest.writeString(remarks);
        dest.writeByte((byte) (taxed ? 1 : 0));
        dest.writeByte((byte) (invoiced ? 1 : 0));
        dest.writeInt(kind);
    }

    /**
     * Gathers at most one image per material line of this report's section, preferring the color's
     * image over the article's image and the pictures directory over the min directory. With
     * shouldCopy it copies each image into the temp directory and returns the copies; otherwise it
     * returns the originals. Lines with no existing image are skipped, so the list can be shorter
     * than the line count or empty.
     */
    public List<File> collectFiles(Context context, boolean shouldCopy){
        DatabaseFacade repo = DatabaseFacade.getInstance(context);
        AppSettings settings = AppSettings.getInstance(context);
        List<File> fileList = new ArrayList<>();
        repo.open();

        List<ServiceMaterial> lineList = getServiceLines(repo, false);
        for (int i = 0; i < lineList.size(); i++) {
          ArticleLine line = lineList.get(i);
          File imageFile = null;
          File exportedFile = null;
          ArticleColor color = line.loadDetail(repo);
          Article art = line.loadType(repo);

          // The color image is used only when the line also has an article, whose code names the
          // exported copy; for example code A1 and color 03 give A1_03.jpg.
          if(color != null && color.getImagePath() != null && art != null){
              // Only the file name of the stored path is kept, and it is appended directly to the
              // directory string with no separator added.
              File source = new File(FileTools.getItemsPicturesDir(context)+new File(color.getImagePath()).getName());
              if(source.exists()){
                imageFile = new File(FileTools.getItemsPicturesDir(context)+new File(color.getImagePath()).getName());
                exportedFile = new File(FileTools.getTempDir(context), art.getCode()+"_"+color.getColorCode()+".jpg");
              }else{
                source = new File(FileTools.getMinItemsDir(context)+new File(color.getImagePath()).getName());
                if(source.exists()){
                  imageFile = new File(FileTools.getMinItemsDir(context)+new File(color.getImagePath()).getName());
                  exportedFile = new File(FileTools.getTempDir(context), art.getCode()+"_"+color.getColorCode()+".jpg");
                }
              }
          }else if(art != null && art.getImageName() != null){
              File source = new File(FileTools.getItemsPicturesDir(context)+art.getImageName());
              if(source.exists()){
                imageFile = new File(FileTools.getItemsPicturesDir(context)+art.getImageName());
                exportedFile = new File(FileTools.getTempDir(context), art.getCode()+".jpg");
              }else{
                source = new File(FileTools.getMinItemsDir(context)+art.getImageName());
                if(source.exists()){
                  imageFile = new File(FileTools.getMinItemsDir(context)+art.getImageName());
                  exportedFile = new File(FileTools.getTempDir(context), art.getCode()+".jpg");
                }
              }
          }
          if(imageFile != null){
            if(shouldCopy){
              FileTools.copyFile(imageFile, exportedFile);
              fileList.add(exportedFile);
            }else{
              fileList.add(imageFile);
            }
          }
        }
        repo.close();
        return fileList;
  }

    /**
     * Starts a Bluetooth connection to the stored printer MAC and reacts to the result codes that
     * the picker posts to the handler. Must run on a thread with a Looper, because both handlers
     * are bound to Looper.myLooper(). justTest reaches only the print task of the third
     * printer-type branch, and usePopRemote only the ticket formatter.
     */
    public void printTicket(final AppCompatActivity context, Handler outputHandler, ActivityResultLauncher<Intent> activityResultLauncher, ActivityResultLauncher<String> requestPermissionLauncher, boolean justTest, boolean usePopRemote ) {
      final DatabaseFacade repo = DatabaseFacade.getInstance(context);
      final AppSettings appSettings = AppSettings.getInstance(context);
      final BluetoothPrinterPicker printTool = new BluetoothPrinterPicker(context);

      Handler.Callback innerCallback = new Handler.Callback() {

          @Override
          public boolean handleMessage(Message msg) {
            Bundle args_whatHappened = msg.getData();
            // A message without "result" defaults to 2092 and takes that branch.
            int result_constant = args_whatHappened.getInt("result", 2092);
            // The device can be null; only the standard and matrix print tasks use it.
            BluetoothDevice btdevice_returnedArg = args_whatHappened.getParcelable("btdevice");
            String argu = "";
            switch (result_constant) {
            case 2092: //CONNECTION REQUIRES SELECT PRINTER
                  //borramos la dirMac almacenada
                  appSettings.setPrinterMac("");
                  appSettings.resetPreferences();
                  Toast.makeText(context, context.getString(es.brasalor.mobile.R.string.toast_error_bluetooth_dispositivo), Toast.LENGTH_SHORT).show();
                  // The retry reuses this same callback on a new handler, so its result goes
                  // through this switch again, now with the MAC cleared.
                  Handler toastHandler = new Handler(Looper.myLooper(), this);
                  printTool.connectToDevice(appSettings.getPrinterMac(), toastHandler);
              break;
            case 2901: //CONNECTION RESOLVED - Builds CONTENT FOR RECEIPT
              // Stays empty unless VAT per article is enabled. Decimals are read in their own open
              // and close because buildTaxSummary opens and closes the facade itself.
              List<TaxBreakdownLine> params = new ArrayList<>();
              if(appSettings.isVatPerArticle()){
                repo.open();
                int decimals = getDecimals(repo);
                repo.close();
                params = buildTaxSummary(decimals, repo);
              }
              // An unknown printer type leaves argu empty and matches no print branch, so nothing
              // is printed.
              String printerType = appSettings.getPrinterType();
              switch (printerType){
                case "standard":
                case "matrix":
                case "matrix2":
                  argu = new TicketFormatter().buildWorkOrder(context, ServiceReport.this, params, usePopRemote);
                  break;
                case "intermec":
                  argu = new TicketPrinter().buildWorkOrderTicket(context, ServiceReport.this);
                  break;
              }
              switch (printerType){
                case "standard":
                  new TicketFormatter.PrintTask(context, btdevice_returnedArg, argu, outputHandler).execute();
                break;
                case "intermec":
                  //¿es tiquet normal?
                  boolean ordinaryReceipt = getType() != 2;
                  new TicketPrinter.BluetoothPrintTask(context, appSettings.getPrinterMac(), justTest, argu, ordinaryReceipt, appSettings.getPrinterLines(), outputHandler).printWithServiceCheck();
                break;
                case "matrix":
                case "matrix2":
                  new MatricialPrinter.PrintTask(context, btdevice_returnedArg, argu, outputHandler).execute();
                break;
              }
              break;
            case 2095: //CONNECTION REQUIRES SERVICE AND/OR PERMISSIONS
                // Permission is requested only on API level S and later; on older versions this
                // result does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                  PermissionHelper.requestBluetoothConnectPermission(requestPermissionLauncher);
                }
              break;
            case 2094: //CONNECTION REQUIRES SERVICE AND/OR BLUETOOTH OFF
              // Asks the user to turn Bluetooth on; the result goes to whoever registered the
              // launcher.
              Intent enablerIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
              activityResultLauncher.launch(enablerIntent);
              break;
            }
    
            //if it returns false, the handler's own handleMessage also runs.
            return false;
          }
      };

    // The first attempt uses the stored MAC, and every later result arrives on the calling
    // thread's Looper.
    final Handler myHandler = new Handler(Looper.myLooper(), innerCallback);
    printTool.connectToDevice(appSettings.getPrinterMac(), myHandler);
  }

}
