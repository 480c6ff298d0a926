/*
 * Base for HR card data set services in which a preview request is answered by calling getData
 * with the same id and request, so preview output always equals the normal data output.
 */
package kd.hr.hbp.business.workbench.hr.carddataset;

import kd.hr.hbp.business.workbench.engine.carddataset.ICardDataSetAPIService;
import kd.hr.hbp.common.workbench.engine.carddataset.model.CardDataSetApiResult;
import kd.hr.hbp.common.workbench.engine.carddataset.model.CardDataSetReq;

public abstract class AbstractHrDsDataService implements ICardDataSetAPIService {

    @Override
    public CardDataSetApiResult getPreviewData(Long cardDataSetId, CardDataSetReq cardDataSetReq) {
        return this.getData(cardDataSetId, cardDataSetReq);
    }
}
