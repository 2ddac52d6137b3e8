// Runs one Azurite service for CloudStandIns: `node azurite.js blob|table <that service's arguments>`. It ends when
// the process that started it is gone. The table service accepts '_' in table names: the app's update check
// (RealTimeHelper.getLatestVersion) reads "DCWorks_AutoUpdateTable", a name that Azurite, like Azure Storage, otherwise
// refuses as invalid.
'use strict';
const service = process.argv.splice(2, 1)[0];
const parent = process.ppid;
setInterval(() => process.ppid !== parent && process.exit(0), 1000).unref();
if (service === 'table') {
  const utils = require('azurite/dist/src/table/utils/utils');
  const validate = utils.validateTableName;
  utils.validateTableName = (context, name) => validate(context, name.replace(/_/g, 'x'));
}
require(`azurite/dist/src/${service}/main`);
