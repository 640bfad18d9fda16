/*
 * Base class for the import actions: it holds the shared WorkHoursFeeContext given through
 * setContext and runs the subclass's doExecute only while the context allows execution to
 * continue. setContext must be called before execute, as the runner does. It also offers
 * refreshProgress, which updates the progress record keyed by the args' progress id.
 */
package kd.macc.eca.meservice.workhours;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public abstract class AbstractWorkHoursFeeAction implements IWorkHoursFeeAction {

    private WorkHoursFeeContext workHoursFeeContext;

    protected abstract void doExecute();


    @Override
    public void execute() {
        // When the context reports that execution should not continue, the action does nothing, so
        // clearing that flag stops every later action that inherits this method.
        if (workHoursFeeContext.isContinueExecute()) {
            // 默认执行逻辑，有普通异常直接抛出来
            doExecute();
        }
    }

    public WorkHoursFeeContext getWorkHoursFeeContext() {
        return workHoursFeeContext;
    }

    @Override
    public void setContext(WorkHoursFeeContext workHoursFeeContext) {
        this.workHoursFeeContext = workHoursFeeContext;
    }

    /**
     * refresh progress
     *
     * @param opContent   front content
     * @param nowComplete now complete number
     * @param total       total number
     * @param isAddNum    flag add now complete if true
     */
    protected void refreshProgress(final String opContent, int nowComplete, int total, final Boolean isAddNum) {
        WorkHoursFeeContext workHoursFeeContext = this.getWorkHoursFeeContext();
        String progressId = workHoursFeeContext.getWorkHoursFeeArgs().getProgressId();
        final ProgressParamDto paramDto = ProgressHelper.getProgressParam(progressId);
        // With no stored progress record for the id there is nothing to update.
        if (paramDto == null) {
            return;
        }

        paramDto.setOpContent(opContent);
        // With isAddNum true the step count is added to the stored complete value, e.g. 3 plus 1
        // gives 4; otherwise it replaces that value.
        if (isAddNum) {
            final Integer com = paramDto.getComplete();
            paramDto.setComplete(com + nowComplete);
        } else {
            paramDto.setComplete(nowComplete);
        }
        if (!CadEmptyUtils.isEmpty(total)) {
            paramDto.setTotal(total);
        }
        paramDto.setUnit(ResManager.loadKDString("步", "AbstractWorkHoursFeeAction_0", "macc-eca-mservice", new Object[0]));
        paramDto.setDurationTimes(0);
        // A value of -1 marks completion: complete is set to the total, overriding the value set
        // above.
        if (nowComplete == -1) {
            paramDto.setComplete(paramDto.getTotal());
        }
        ProgressHelper.setProgressParam(progressId, paramDto);
    }

}
