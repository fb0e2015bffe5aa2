package app.tax.export;

import android.content.Context;

import app.tax.TaxData;

/** The 2022 form has the tags of 2017; only the year differs. */
class TaxXmlExport2022 extends TaxXmlExport2017 {
    TaxXmlExport2022(TaxData taxData, Context context) {
        super(taxData, context);
    }
}
