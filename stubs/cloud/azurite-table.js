// Runs Azurite's table service (azurite-table, same arguments) with one rule relaxed: a table name may contain '_'.
// The app's update check (RealTimeHelper.getLatestVersion) reads the table "DCWorks_AutoUpdateTable", a name that
// Azurite, like Azure Storage, otherwise refuses as invalid.
'use strict';
const utils = require('azurite/dist/src/table/utils/utils');
const validate = utils.validateTableName;
utils.validateTableName = (context, name) => validate(context, name.replace(/_/g, 'x'));
require('azurite/dist/src/table/main');
